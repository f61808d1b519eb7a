/*
 * Adds two icon buttons to a row: one toggles the selection of all page entries, and the other
 * applies pending page edits and is enabled only while changed is true.
 */
package de.zenvozo.pdf.pages

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource

import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc

/**
 * The selected map is keyed by each entry's key, and an entry missing from the map counts as
 * unselected when deciding the toggle.
 */
@Composable
internal fun RowScope.PagesRowActions(
    entries: SnapshotStateList<Entry>, selected: SnapshotStateMap<Long, Boolean>, changed: MutableState<Boolean>,
    toast: (String) -> Unit, context: Context, busy: Busy, doc: Doc, onBack: () -> Unit,
) {
    // Selects every entry, or clears the selection when all are already selected.
    IconButton(onClick = { val all = entries.all { selected[it.key] == true }; entries.forEach { selected[it.key] = !all } }, content = PagesScreenIcons.selectAll)
    // Remembered so the click handler is rebuilt only when toast, context, busy, doc or onBack
    // change, while entries stays captured as the same observable list object.
    val apply: () -> Unit = remember(toast, context, busy, doc, onBack) {
        { pagesScreenApply(entries, toast, context, busy, doc, onBack) }
    }
    IconButton(onClick = apply, enabled = changed.value, content = PagesScreenIcons.apply)
}
