/*
 * Draws one entry of an editable file list as a row whose buttons change the shared
 * SnapshotStateList directly, so anything reading that list sees the new order or removal. The row
 * knows its place only through the index it is given, so callers must pass the entry's current
 * index in files.
 */
package de.zenvozo.pdf.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/** Single row: index, name, pages, reorder + remove controls. */
@Composable
fun ColumnScope.MergeFileRow(
    index: Int,
    files: SnapshotStateList<ToolInput>,
    file: ToolInput,
) {
    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
        // The position is shown one-based, so index 0 appears as 1.
        Text(
            "${index + 1}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives this column all width left over after the number and buttons, so long
        // names ellipsize instead of pushing the buttons off.
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
            // Encrypted files show the tl_encrypted_skip text in the error colour in place of a
            // page count.
            Text(
                if (file.encrypted) stringResource(R.string.tl_encrypted_skip)
                else stringResource(R.string.pages_count, file.pages),
                style = MaterialTheme.typography.bodySmall,
                color = if (file.encrypted) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // removeAt returns the file, which is reinserted one slot earlier; disabled at index 0,
        // where index - 1 would be out of range.
        IconButton(onClick = { files.add(index - 1, files.removeAt(index)) }, enabled = index > 0) {
            Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.tl_move_up))
        }
        // After removal the list is one shorter, so inserting at index + 1 lands after the old
        // next item: [A,B,C] at 0 becomes [B,A,C]. At lastIndex that insert would exceed the size,
        // hence the guard.
        IconButton(onClick = { files.add(index + 1, files.removeAt(index)) }, enabled = index < files.lastIndex) {
            Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.tl_move_down))
        }
        // Later rows shift up one index after this removal.
        IconButton(onClick = { files.removeAt(index) }) {
            Icon(Icons.Filled.Close, stringResource(R.string.remove))
        }
    }
}
