/*
 * Renders the number-sequence editor dialog's body: a hint, then one block per row with prefix and
 * next-number fields and a live preview, then an optional error line. Field edits are written
 * straight back into each row's prefix and next properties. The preview cleans the prefix and
 * formats it with the given year through NumberSequence. The error state is only read here.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/**
 * Inhalt des Nummernkreis-Dialogs: je Belegtyp Präfix + nächste Nummer,
 * mit Live-Vorschau der nächsten Nummer.
 */
@Composable
internal fun NumbersDialogContent(
    rows: List<NumberRow>,
    year: Int,
    error: MutableState<String?>,
) {
    // Height is capped at 480 dp with vertical scrolling, so long row lists stay reachable inside
    // the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.tpl_numbers_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Each row yields a title, a pair of fields and a preview line.
        for (row in rows) {
            Text(
                stringResource(kindTitle(row.kind)),
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The prefix is only cut to 12 characters here; NumberSequence.cleanPrefix is
                // applied just for the preview.
                OutlinedTextField(
                    value = row.prefix,
                    onValueChange = { row.prefix = it.take(12) },
                    label = { Text(stringResource(R.string.tpl_numbers_prefix)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Non-digits are dropped before the 8-character cap, so "12a345" becomes "12345".
                // With at most 8 digits, the value always fits a Long.
                OutlinedTextField(
                    value = row.next,
                    onValueChange = { row.next = it.filter(Char::isDigit).take(8) },
                    label = { Text(stringResource(R.string.tpl_numbers_next)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
            }
            // Live-Vorschau aus Präfix, Jahr und nächster Nummer
            val cleanPrefix = NumberSequence.cleanPrefix(row.prefix)
            // An empty field fails toLongOrNull, so the preview falls back to number 1.
            val number = row.next.toLongOrNull() ?: 1L
            Text(
                stringResource(R.string.tpl_numbers_example,
                    NumberSequence.format(cleanPrefix, year, number)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The error line appears only while error holds a non-null message.
        error.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error)
        }
    }
}
