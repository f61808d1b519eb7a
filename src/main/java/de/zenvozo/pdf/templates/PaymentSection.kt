/*
 * Shows the payment fields of the document form without holding any state of its own. Each edit
 * builds a changed copy of doc and hands it to onChange, so the shown values only change once the
 * caller passes the new doc back. The due date and skonto preview are recomputed from doc and
 * fc.totals on every recomposition.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import kotlin.text.isBlank
import kotlin.text.take

// Payment section: payment days, the skonto (early payment discount) fields, the skonto
// preview and the missing IBAN hint.
@Composable
fun PaymentSection(
    doc: DocData,
    fc: FormContext,
    onChange: (DocData) -> Unit,
) {
    // The app language drives every date and money format below.
    val lang = TemplateTexts.appLanguage(LocalContext.current)
    FormSection(stringResource(R.string.tpl_section_payment)) {
        // Keeps only digits and at most four of them, so "3a0" becomes "30" and "12345" becomes
        // "1234".
        Field(
            label = stringResource(R.string.tpl_f_payment_days),
            value = doc.paymentDays,
            onValueChange = { onChange(doc.copy(paymentDays = it.filter(Char::isDigit).take(4))) },
            keyboardType = KeyboardType.Number,
        )
        // Reads doc.dueDate() afresh, so the shown date follows each payment days edit.
        Text(
            text = stringResource(R.string.tpl_due_on, DocFormat.date(doc.dueDate(), lang)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the day fields, the percent text is stored exactly as typed, with no
            // filtering.
            Field(
                label = stringResource(R.string.tpl_f_skonto_percent),
                value = doc.skontoPercent,
                onValueChange = { onChange(doc.copy(skontoPercent = it)) },
                modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Decimal,
            )
            Field(
                label = stringResource(R.string.tpl_f_skonto_days),
                value = doc.skontoDays,
                onValueChange = { onChange(doc.copy(skontoDays = it.filter(Char::isDigit).take(4))) },
                modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
        }
        val skonto = fc.totals.skonto
        val skontoDate = doc.skontoDate()
        // The preview needs both the skonto amount and its date, so either being null hides it.
        if (skonto != null && skontoDate != null) {
            // If payableWithSkonto is null, the gross total is shown as the payable amount.
            Text(
                text = stringResource(
                    R.string.tpl_skonto_preview,
                    DocFormat.money(skonto, lang),
                    DocFormat.date(skontoDate, lang),
                    DocFormat.money(fc.totals.payableWithSkonto ?: fc.totals.gross, lang),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A whitespace-only IBAN also counts as missing here.
        if (doc.sender.iban.isBlank()) {
            Text(
                text = stringResource(R.string.tpl_no_iban_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
