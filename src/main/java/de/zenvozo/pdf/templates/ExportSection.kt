/*
 * Builds the export block of a document form: a full-width PDF button for every document, two
 * e-invoice buttons plus a notice only when the kind is INVOICE, then a closing notice for every
 * kind. Buttons only pass their ExportType to onExport, leaving the export itself to the caller.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox

@Composable
fun ExportSection(doc: DocData, onExport: (ExportType) -> Unit) {
    FormSection(stringResource(R.string.tpl_section_export)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { onExport(ExportType.PDF) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.tpl_export_pdf)) }
            // E-invoice formats are only offered for invoices.
            if (doc.kind == TemplateKind.INVOICE) {
                // Tonal and outlined styles rank these below the filled PDF button.
                FilledTonalButton(
                    onClick = { onExport(ExportType.ZUGFERD) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.tpl_export_zugferd)) }
                OutlinedButton(
                    onClick = { onExport(ExportType.CII) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.tpl_export_cii)) }
                NoticeBox(stringResource(R.string.tpl_einvoice_notice))
            }
            // Outside the invoice branch, so this notice shows for every kind.
            NoticeBox(stringResource(R.string.tpl_gobd_notice))
        }
    }
}
