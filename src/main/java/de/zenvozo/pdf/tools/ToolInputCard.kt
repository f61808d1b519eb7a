package de.zenvozo.pdf.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.UcaCard

/** The tool's input PDF (name and pages) with a button to pick another, or only the pick button. */
@Composable
fun ToolInputCard(input: ToolInput?, onPick: () -> Unit) {
    if (input == null) {
        Button(onClick = onPick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.tl_choose_pdf)) }
        return
    }
    UcaCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(input.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                // An encrypted file has no page count until it is opened with its password.
                Text(
                    if (input.encrypted) stringResource(R.string.tl_already_locked) else stringResource(R.string.pages_count, input.pages),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(onClick = onPick) { Text(stringResource(R.string.tl_change)) }
        }
    }
}
