package de.zenvozo.pdf.edit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.pdf.TextLine
import de.zenvozo.pdf.ui.NoticeBox

/** Text box editor: the text with its size, weight, alignment and colour, given back as a [TextSpec]. */
@Composable
internal fun TextDialog(title: String, initial: TextSpec, onDone: (TextSpec) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(initial.text) }
    var size by remember { mutableFloatStateOf(initial.size) }
    var color by remember { mutableIntStateOf(initial.color) }
    var bold by remember { mutableStateOf(initial.bold) }
    var align by remember { mutableIntStateOf(initial.align) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ed_text)) }, minLines = 3)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.ed_font_size) + " ${size.toInt()}")
                    Slider(size, { size = it }, valueRange = 6f..48f, modifier = Modifier.width(120.dp))
                    FilterChip(bold, { bold = !bold }, label = { Text(stringResource(R.string.ed_bold)) })
                }
                ChipRow(alignOptions(), align) { align = it }
                ColorRow(penColors, color) { color = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDone(TextSpec(text, size, color, bold, align)) }, enabled = text.isNotBlank()) {
                Text(stringResource(R.string.ok))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Sticky-note editor: text and colour. An emptied existing note is removed by the caller. */
@Composable
internal fun NoteDialog(initial: NoteItem?, onDone: (text: String, color: Int) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(initial?.text ?: "") }
    var color by remember { mutableIntStateOf(initial?.color ?: highlightColors[0]) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ed_note)) },
        text = {
            Column {
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.ed_note_hint)) }, minLines = 3)
                ColorRow(highlightColors, color) { color = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDone(text, color) }, enabled = text.isNotBlank() || initial != null) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Cover or replace: the found [line]'s text is offered for editing; with the text emptied the
 * area is only covered.
 */
@Composable
internal fun CoverDialog(line: TextLine?, onDone: (text: String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(line?.text?.trim() ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ed_replace_text)) },
        text = {
            Column {
                NoticeBox(stringResource(R.string.ed_cover_notice))
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ed_text)) })
            }
        },
        confirmButton = {
            TextButton(onClick = { onDone(text) }) {
                Text(stringResource(if (text.isBlank()) R.string.tool_cover else R.string.ed_replace_text))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** How Apply writes the items: as PDF annotations or merged into the page content. */
@Composable
internal fun SaveModeDialog(onDismiss: () -> Unit) {
    var mode by remember { mutableStateOf(Prefs.annotationSaveMode) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ed_save_mode)) },
        text = {
            Column {
                for ((value, label) in listOf("annotations" to R.string.ed_mode_annotations, "flatten" to R.string.ed_mode_flatten)) {
                    Row(Modifier.fillMaxWidth().clickable { mode = value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = mode == value, onClick = { mode = value })
                        Text(stringResource(label))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { Prefs.annotationSaveMode = mode; onDismiss() }) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
