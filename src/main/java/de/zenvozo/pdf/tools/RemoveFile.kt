package de.zenvozo.pdf.tools

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Drop one file from the ordered list. */
private class RemoveFile(
    private val files: SnapshotStateList<ToolInput>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Later files shift up by one, and an out-of-range index throws.
        files.removeAt(index)
    }
}
