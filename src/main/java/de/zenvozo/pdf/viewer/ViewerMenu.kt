/*
 * Builds the viewer's dropdown menu and maps each document tool to its label resource. A local
 * helper makes every row close the menu before running its action, and adds a read-only checkbox
 * only when a check value is given. Dividers separate the view toggles, saving, the annotate
 * entries (present only when canAnnotate is true) and the tools.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

/** Menu label of each document tool. */
internal fun DocTool.label(): Int = when (this) {
    // The when is an expression, so a new DocTool fails to compile until it gets a label here.
    DocTool.Pages -> R.string.vw_pages
    DocTool.Split -> R.string.vw_split
    DocTool.Lock -> R.string.vw_lock
    DocTool.Unlock -> R.string.vw_unlock
    DocTool.ToImages -> R.string.vw_to_images
    DocTool.ShareLink -> R.string.vw_share_link
    DocTool.FlattenForms -> R.string.vw_flatten_forms
    DocTool.Properties -> R.string.vw_properties
    DocTool.Attach -> R.string.vw_attach
}

/**
 * The viewer's overflow menu: view toggles, save, the editor entries and every [DocTool].
 * Each entry closes the menu before it runs.
 */
@Composable
internal fun ViewerMenu(
    expanded: Boolean,
    onClose: () -> Unit,
    night: Boolean,
    onNight: () -> Unit,
    sidebar: Boolean?,
    onSidebar: () -> Unit,
    seal: Boolean,
    onSeal: () -> Unit,
    canAnnotate: Boolean,
    onGoTo: () -> Unit,
    onSave: () -> Unit,
    onSaveCopy: () -> Unit,
    onEdit: (String) -> Unit,
    onTool: (DocTool) -> Unit,
) {
    // The checkbox has no change handler; the row's click does the toggling and the box only
    // mirrors the state.
    @Composable
    fun item(label: Int, check: Boolean? = null, run: () -> Unit) = DropdownMenuItem(
        text = { Text(stringResource(label)) },
        onClick = { onClose(); run() },
        trailingIcon = if (check == null) null else ({ Checkbox(check, null) }),
    )
    DropdownMenu(expanded, onClose) {
        item(R.string.vw_go_to, run = onGoTo)
        // The label names the action to take, so it flips with the current night state.
        item(if (night) R.string.vw_night_off else R.string.vw_night_on, run = onNight)
        // Only offered where the layout is wide enough to show the sidebar.
        if (sidebar != null) item(R.string.vw_thumbnails, sidebar, onSidebar)
        HorizontalDivider()
        item(R.string.save, run = onSave)
        item(R.string.save_copy, run = onSaveCopy)
        item(R.string.vw_integrity_seal, seal, onSeal)
        if (canAnnotate) {
            HorizontalDivider()
            item(R.string.vw_sign) { onEdit("sign") }
            item(R.string.vw_stamp) { onEdit("stamp") }
            item(R.string.vw_add_text) { onEdit("text") }
        }
        HorizontalDivider()
        // Tools appear in the enum's declaration order.
        DocTool.entries.forEach { t -> item(t.label()) { onTool(t) } }
    }
}
