/*
 * Flips one entry's selection; an entry with no stored value becomes selected.
 */
package de.zenvozo.pdf.pages

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SelectToggle(private val selected: SnapshotStateMap<Long, Boolean>, private val e: Entry): () -> Unit {
	override fun invoke() { selected[e.key] = selected[e.key] != true }
}
