/*
 * Shows the settings row for whichever tool EditorState holds, chosen by one when over the tool
 * and the selection. Sliders, chips and colour rows write straight back into the state's fields,
 * while rotate, duplicate and edit-text only call the callbacks the caller passes in. alignOptions
 * supplies the 0/1/2 alignment choices for the text row, and WidthSlider pairs a point readout
 * with a slider over a given range.
 */
package de.zenvozo.pdf.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/**
 * What the current tool can be set to: colour and width for ink and shapes, font settings for
 * text, the actions on a selected item, or a hint.
 */
@Composable
fun OptionsBar(state: EditorState, onRotate: () -> Unit, onDuplicate: () -> Unit, onEditText: () -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        val tool = state.tool
        when {
            // Tested before the draws/shape branch, so the highlighter always gets its own
            // palette, width field and range whatever its flags say.
            tool == Tool.Highlighter -> {
                ColorRow(highlightColors, state.highlightColor) { state.highlightColor = it }
                // Highlighter width runs from 4 to 30 pt, far wider than the 0.5 to 12 pt pen
                // range below.
                WidthSlider(state.highlightWidthPt, 4f..30f) { state.highlightWidthPt = it }
            }
            tool.draws || tool.shape -> {
                ColorRow(penColors, state.color) { state.color = it }
                WidthSlider(state.widthPt, 0.5f..12f) { state.widthPt = it }
            }
            tool == Tool.Text -> {
                ColorRow(penColors, state.color) { state.color = it }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // toInt truncates, so a size of 11.8 reads as 11.
                    Text(stringResource(R.string.ed_font_size) + " ${state.fontSize.toInt()}", style = MaterialTheme.typography.labelMedium)
                    // No steps are set, so the slider leaves fractional sizes in fontSize.
                    Slider(state.fontSize, { state.fontSize = it }, valueRange = 6f..48f, modifier = Modifier.width(140.dp))
                    FilterChip(state.bold, { state.bold = !state.bold }, label = { Text(stringResource(R.string.ed_bold)) })
                }
                ChipRow(alignOptions(), state.align) { state.align = it }
            }
            // With nothing selected, Select falls through to the hint in the else branch.
            tool == Tool.Select && state.selectedItem() != null -> {
                val sel = state.selectedItem()
                Row {
                    // Only image and stamp items offer rotation; duplicate below is offered for
                    // any selected item.
                    if (sel is ImageItem || sel is StampItem) {
                        TextButton(onRotate) { Icon(Icons.Filled.RotateRight, null); Text(stringResource(R.string.ed_rotate)) }
                    }
                    TextButton(onDuplicate) { Icon(Icons.Filled.ContentCopy, null); Text(stringResource(R.string.ed_duplicate)) }
                    if (sel is TextItem || sel is NoteItem) {
                        TextButton(onEditText) { Icon(Icons.Filled.Edit, null); Text(stringResource(R.string.ed_edit_text)) }
                    }
                }
            }
            else -> Text(
                stringResource(
                    when (tool) {
                        // Tools without settings get a one-line hint instead; any tool not listed
                        // here, such as Select with no selection, shows the select hint.
                        Tool.Eraser -> R.string.ed_eraser_hint
                        Tool.Cover -> R.string.ed_cover_hint
                        Tool.Note -> R.string.ed_tap_to_add
                        else -> R.string.ed_select_hint
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
    }
}

/** Left, centre, right: the values TextItem.align takes. */
@Composable
internal fun alignOptions() = listOf(
    0 to stringResource(R.string.ed_align_left),
    1 to stringResource(R.string.ed_align_center),
    2 to stringResource(R.string.ed_align_right),
)

/**
 * Point readout beside a slider; the caller's range bounds the value, and every move goes to
 * onChange.
 */
@Composable
private fun WidthSlider(value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 56 dp width keeps the slider from shifting as the text changes, e.g. 0.5 gives
        // "0.5 pt" and 12 gives "12.0 pt"; format uses the default locale, so the decimal mark may
        // be a comma.
        Text("%.1f pt".format(value), style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(56.dp))
        Slider(value, onChange, valueRange = range)
    }
}
