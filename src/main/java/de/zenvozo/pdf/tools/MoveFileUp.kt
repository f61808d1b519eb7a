package de.zenvozo.pdf.tools

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Swap the file at [index] with the one directly above it (no-op at the top row). */
private class MoveFileUp(
    private val index: Int,
    private val files: SnapshotStateList<ToolInput>,
) : () -> Unit {
    override fun invoke() {
        // Remove then insert one slot earlier: index 2 goes to 1, and the old 1 shifts to 2.
        if (index > 0) files.add(index - 1, files.removeAt(index))
    }
}
