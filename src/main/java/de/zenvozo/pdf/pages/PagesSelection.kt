package de.zenvozo.pdf.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.zenvozo.pdf.pdf.PageSpec

/** Marks the page list as edited, which enables Apply. */
internal fun touch(changed: MutableState<Boolean>) { changed.value = true }

/** Indices of the selected entries, in list order. */
internal fun sel(entries: List<Entry>, selected: Map<Long, Boolean>): List<Int> =
    entries.indices.filter { selected[entries[it].key] == true }

/** Where inserted pages go: after the last selected entry, or at the end when nothing is selected. */
internal fun insertAt(entries: List<Entry>, selected: Map<Long, Boolean>): Int =
    (sel(entries, selected).lastOrNull() ?: entries.lastIndex) + 1

/** Turns every selected page by [deg]; editPages normalises the sum to 0..359. */
internal fun rotateSelected(
    entries: SnapshotStateList<Entry>, selected: Map<Long, Boolean>, changed: MutableState<Boolean>, deg: Int,
) {
    val s = sel(entries, selected)
    for (i in s) {
        val spec = entries[i].spec
        val turned = when (spec) {
            is PageSpec.Existing -> spec.copy(rotate = spec.rotate + deg)
            is PageSpec.Blank -> spec.copy(rotate = spec.rotate + deg)
            is PageSpec.Image -> spec.copy(rotate = spec.rotate + deg)
            is PageSpec.External -> spec.copy(rotate = spec.rotate + deg)
        }
        // The key is kept, so the cell and its selection stay in place.
        entries[i] = entries[i].copy(spec = turned)
    }
    if (s.isNotEmpty()) touch(changed)
}
