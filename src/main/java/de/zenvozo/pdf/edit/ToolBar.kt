/*
 * Builds the editor's horizontally scrolling tool strip: one ToolButton per entry of toolIcons,
 * followed by asset actions that only call the caller's callbacks and are never drawn as active.
 * Tapping a tool writes it into state.tool and clears the selection, and ToolButton marks the
 * active one with the primary container colour.
 */
package de.zenvozo.pdf.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Approval
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatColorFill
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/**
 * Each tool's icon and label string; mapOf keeps insertion order, so this order is the button
 * order, and a tool left out here gets no button.
 */
private val toolIcons = mapOf(
    Tool.Select to (Icons.Filled.TouchApp to R.string.tool_select),
    Tool.Pen to (Icons.Filled.Edit to R.string.tool_pen),
    Tool.Highlighter to (Icons.Filled.BorderColor to R.string.tool_highlighter),
    Tool.Line to (Icons.Filled.HorizontalRule to R.string.tool_line),
    Tool.Arrow to (Icons.AutoMirrored.Filled.ArrowForward to R.string.tool_arrow),
    Tool.Rect to (Icons.Outlined.CropSquare to R.string.tool_rect),
    Tool.Ellipse to (Icons.Outlined.Circle to R.string.tool_ellipse),
    Tool.Note to (Icons.AutoMirrored.Filled.StickyNote2 to R.string.tool_note),
    Tool.Eraser to (Icons.Filled.AutoFixNormal to R.string.tool_eraser),
    Tool.Text to (Icons.Filled.TextFields to R.string.tool_text),
    Tool.Cover to (Icons.Filled.FormatColorFill to R.string.tool_cover),
)

/**
 * The tools, then the actions that place assets (picture, signature, stamp and, with a company
 * account, the company block). Picking a tool drops the selection.
 */
@Composable
fun ToolBar(
    state: EditorState,
    onSignature: () -> Unit,
    onStamp: () -> Unit,
    onCompanyStamp: (() -> Unit)?,
    onImport: () -> Unit,
) {
    // At least 56 dp per button plus padding, so 15 buttons need over 840 dp and the row scrolls
    // instead of squeezing them.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp)) {
        for ((tool, v) in toolIcons) {
            // The selection is cleared on every tap, even on the tool already active.
            ToolButton(v.first, stringResource(v.second), state.tool == tool) { state.tool = tool; state.select(null) }
        }
        // Asset actions pass false for on: they run a callback rather than set a tool, so they
        // never show as active.
        ToolButton(Icons.Filled.Image, stringResource(R.string.tool_picture), false, onImport)
        ToolButton(Icons.Filled.Draw, stringResource(R.string.tool_signature), false, onSignature)
        ToolButton(Icons.Filled.Approval, stringResource(R.string.tool_stamp), false, onStamp)
        // A null callback hides the company button entirely.
        if (onCompanyStamp != null) ToolButton(Icons.Filled.Business, stringResource(R.string.tool_company), false, onCompanyStamp)
    }
}

/**
 * Icon over a one-line label in a tile at least 56 dp wide; on fills the rounded background and
 * switches the icon tint.
 */
@Composable
private fun ToolButton(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // Modifier order matters: the outer padding spaces tiles apart, background and clickable cover
    // the tile, and the inner 6 dp padding sits inside the touch area.
    Column(
        Modifier.padding(2.dp).widthIn(min = 56.dp)
            .background(if (on) c.primaryContainer else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description here, since the label below names the button.
        Icon(icon, null, tint = if (on) c.onPrimaryContainer else c.onSurface)
        // maxLines = 1 keeps every tile one line high; longer labels are cut off.
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}
