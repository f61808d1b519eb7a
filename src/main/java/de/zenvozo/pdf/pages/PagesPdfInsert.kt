/*
 * Inserts the given entries into the page list at index at, shifting later entries right, then
 * marks the list changed.
 */
package de.zenvozo.pdf.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PagesPdfInsert(
    private val entries: SnapshotStateList<Entry>,
    private val at: Int,
    private val add: List<Entry>,
    private val changed: MutableState<Boolean>,
) {
    fun execute() {
        entries.addAll(at, add)
        touch(changed)
    }
}
