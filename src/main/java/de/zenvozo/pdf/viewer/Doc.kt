package de.zenvozo.pdf.viewer

import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An open PDF: where it came from ([source]) and its current working file ([work]), with
 * bounded undo/redo snapshots of earlier working files.
 */
class Doc(
    var source: Uri?,            // where this doc came from
    var name: String,
    work: File,                  // current working file
    /** Encryption the document came with. Non-null = those security settings are applied again
     *  on export. null = plain document. */
    val protection: Protection?,
) {
    private val _version = MutableStateFlow(0)

    /** The current working file; earlier ones are kept as undo snapshots up to a bounded depth. */
    var work: File = work
        private set

    var dirty = false            // an edit is pending since the last save
        private set
    // The working file as last saved (or as opened), which an undo may return to.
    private var savedWork: File = work
    val version: StateFlow<Int> = _version

    // Undo/redo stacks of prior WORK files (bounded; mutations tracked through [work]).
    private val undoStack = ArrayList<java.io.File>()
    private val redoStack = ArrayList<java.io.File>()
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /** Install a freshly edited working file as the new current state, pushing the old one
     *  onto the undo history (clears the redo future, exactly like a text editor). */
    @Synchronized fun replaceWork(newFile: java.io.File) {
        undoStack.add(work)
        // More than 15 snapshots drops the oldest and deletes its file, so undo reaches back at
        // most 15 edits.
        if (undoStack.size > 15) undoStack.removeAt(0).delete() // bound the number of snapshots
        // A new edit makes the redo future unreachable, so its files are deleted from disk.
        redoStack.forEach { it.delete() }; redoStack.clear()
        work = newFile
        dirty = true
        // Bumping the version tells observers to re-read [work].
        _version.value = _version.value + 1   // notify observers
    }

    @Synchronized fun undo() {
        if (undoStack.isEmpty()) return
        // The current file is kept, not deleted, so redo can restore it.
        redoStack.add(work)
        work = undoStack.removeAt(undoStack.lastIndex)
        // Clean only when this is the state that was last saved (or opened).
        dirty = work !== savedWork
        _version.value = _version.value + 1
    }

    @Synchronized fun redoLast() {
        if (redoStack.isEmpty()) return
        // Redo keeps its own file off the redo stack but leaves it deletable by a later
        // replaceWork.
        undoStack.add(work)
        work = redoStack.removeAt(redoStack.lastIndex)
        dirty = true
        _version.value = _version.value + 1
    }
    /** Once overwrite was confirmed, later saves go straight through (same session). */
    var overwriteConfirmed = false

    /** Delete all undo/redo snapshot files. */
    fun dispose() { undoStack.forEach { it.delete() }; redoStack.forEach { it.delete() } }

    /** After a save: adopt the saved location and name, if given, and clear the dirty flag. */
    fun markSaved(newSource: Uri?, newName: String?) {
        if (newSource != null) source = newSource
        if (newName != null) name = newName
        savedWork = work
        dirty = false
    }
}
