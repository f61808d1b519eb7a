package de.zenvozo.pdf.edit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Farbpalette für den Stift. */
val penColors = listOf(0xFF111111.toInt(), 0xFF1A3FA8.toInt(), 0xFF4F8CFF.toInt(),
    0xFFD63031.toInt(), 0xFF20965A.toInt(), 0xFFFFD600.toInt(), 0xFFFF8C00.toInt(),
    0xFFFFFFFF.toInt())

/** Farben für den Markierer. */
val highlightColors = listOf(0xFFFFE600.toInt(), 0xFF78E678.toInt(), 0xFF78C8FF.toInt(), 0xFFFF96C8.toInt())

/** Stempelfarben. */
val stampColors = listOf(0xFFC81E28.toInt(), 0xFF1A3FA8.toInt(), 0xFF14824A.toInt(), 0xFF3C3C3C.toInt())

/**
 * Veränderliche Zustandshalterklasse des Editors. Enthält die Item-Liste,
 * die Undo-/Redo-Stapel sowie die aktuelle Werkzeug- und Stilauswahl.
 */
class EditorState(val pageCount: Int, startPage: Int) {
    // coerceIn throws when min > max, so the upper bound is kept at 0 or more; with pageCount 0
    // the page becomes 0.
    var page by mutableIntStateOf(startPage.coerceIn(0, kotlin.math.max(0, pageCount - 1)))

    val items = mutableStateListOf<Item>()

    // Each entry is a full copy of the item list taken before a change, not a diff.
    private val undoStack = mutableListOf<List<Item>>()
    private val redoStack = mutableListOf<List<Item>>()

    /** Beobachtbare Flags für die Undo-/Redo-Schaltflächen. */
    var canUndo by mutableStateOf(false); private set

    var canRedo by mutableStateOf(false); private set

    // Depends only on whether items exist, not on the undo history; undoing back to an empty list
    // clears it.
    val dirty: Boolean get() = items.isNotEmpty()

    // Werkzeug- und Stil-Auswahl.
    var tool by mutableStateOf(Tool.Pen)
    var color by mutableIntStateOf(penColors[1])
    var highlightColor by mutableIntStateOf(highlightColors[0])
    var widthPt by mutableFloatStateOf(2f)
    var highlightWidthPt by mutableFloatStateOf(12f)
    var fontSize by mutableFloatStateOf(12f)
    var bold by mutableStateOf(false)
    var align by mutableIntStateOf(0)
    /** ID des aktuell ausgewählten Items (oder null). */
    var selected by mutableStateOf<Long?>(null)

    // ---- Undo/Redo -----------------------------------------------------------

    private fun snapshot() {
        undoStack.add(items.toList())
        // Capped at 100 entries; the oldest is dropped first.
        if (undoStack.size > 100) undoStack.removeAt(0)
        // A new change invalidates every redo step.
        redoStack.clear()
        refresh()
    }

    private fun refresh() {
        canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
    }

    // ---- Mutationen ----------------------------------------------------------

    fun add(item: Item, select: Boolean = false) {
        snapshot(); items.add(item)
        if (select) selected = item.id
    }

    fun replace(item: Item, recordUndo: Boolean = true) {
        val i = items.indexOfFirst { it.id == item.id }
        // An unknown ID returns before any snapshot, so no empty undo step is recorded.
        if (i < 0) return
        // Pass false after beginChange so a run of replaces forms a single undo step.
        if (recordUndo) snapshot()
        items[i] = item
    }

    /** Legt ein Rückgängig-Abbild an, etwa vor [replace]-Aufrufen ohne eigenes Abbild. */
    fun beginChange() = snapshot()

    // True while a drag is changing one item; the first update of the drag takes the snapshot.
    private var changing = false

    /**
     * Replaces [item] during a drag (move, resize, rotate): the first call takes one undo
     * snapshot and later calls add none until [endChange], so a whole drag undoes in one step.
     */
    fun update(item: Item) {
        if (!changing) { beginChange(); changing = true }
        replace(item, recordUndo = false)
    }

    /** Ends the drag begun by the first [update]. */
    fun endChange() { changing = false }

    fun select(id: Long?) { selected = id }

    fun remove(id: Long) {
        // Checked first so a missing ID adds no undo step.
        if (items.none { it.id == id }) return
        snapshot(); items.removeAll { it.id == id }
        if (selected == id) selected = null
    }

    fun undo() {
        if (undoStack.isEmpty()) return
        // The current state goes onto the redo stack before the previous list is restored.
        redoStack.add(items.toList())
        val prev = undoStack.removeAt(undoStack.lastIndex)
        // Selection is cleared because the selected ID may not exist in the restored list.
        items.clear(); items.addAll(prev); selected = null
        refresh()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack.add(items.toList())
        val next = redoStack.removeAt(redoStack.lastIndex)
        items.clear(); items.addAll(next); selected = null
        refresh()
    }

    // Returns a new list; later changes to items do not show up in it.
    fun pageItems(p: Int): List<Item> = items.filter { it.page == p }

    /** Gibt das aktuell ausgewählte Item (per ID-Nachschlagen) oder null zurück, wenn keines ausgewählt ist. */
    fun selectedItem(): Item? = selected?.let { id -> items.firstOrNull { it.id == id } }
}
