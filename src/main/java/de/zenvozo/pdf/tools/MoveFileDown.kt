package de.zenvozo.pdf.tools

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Swap the file at [index] with the one directly below it (no-op at the bottom row). */
private class MoveFileDown(
    private val index: Int,
    private val files: SnapshotStateList<ToolInput>,
) : () -> Unit {
    override fun invoke() {
        // After removal the list is one shorter, so inserting at index + 1 lands just below the
        // old neighbour.
        if (index < files.lastIndex) files.add(index + 1, files.removeAt(index))
    }
}
