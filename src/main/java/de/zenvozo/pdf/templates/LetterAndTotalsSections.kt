/*
 * Builds two form sections of the template editor: one edits the letter text of a document, the
 * other shows its totals read-only. LetterSection holds no state of its own. Each edit is passed
 * up as a new document through onChange. TotalsSection reads totals already computed in the
 * FormContext and formats them in the app's language. It picks its rows by VAT mode and may add a
 * small-amount notice below them.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox
import java.math.BigDecimal

// ---------------------------------------------------------------------------
//  Letter section
// ---------------------------------------------------------------------------

@Composable
fun LetterSection(doc: DocData, onChange: (DocData) -> Unit) {
    FormSection(stringResource(R.string.tpl_section_letter)) {
        // Every field calls onChange with doc.copy where only one property changes, so the caller
        // must store that value and recompose, or the typed text is lost.
        Field(stringResource(R.string.tpl_f_subject), doc.subject, { onChange(doc.copy(subject = it)) })
        Field(stringResource(R.string.tpl_f_salutation), doc.salutation, { onChange(doc.copy(salutation = it)) })
        Field(
            stringResource(R.string.tpl_f_body), doc.body, { onChange(doc.copy(body = it)) },
            singleLine = false, minLines = 8,
        )
        Field(stringResource(R.string.tpl_f_closing_letter), doc.closing, { onChange(doc.copy(closing = it)) })
        Field(
            stringResource(R.string.tpl_f_signer), doc.signer,
            { onChange(doc.copy(signer = it)) },
            capitalization = KeyboardCapitalization.Words,
        )
        Field(stringResource(R.string.tpl_f_signer_title), doc.signerTitle, { onChange(doc.copy(signerTitle = it)) })
    }
}

// ---------------------------------------------------------------------------
//  Summary
// ---------------------------------------------------------------------------

@Composable
fun TotalsSection(doc: DocData, fc: FormContext) {
    // Money and percent strings follow the app's UI language taken from the current context.
    val uiLang = TemplateTexts.appLanguage(LocalContext.current)
    // No sums are computed here, so any rounding happens wherever fc.totals is built.
    val t = fc.totals
    FormSection(stringResource(R.string.tpl_section_totals)) {
        val pct: (BigDecimal) -> String = { r -> DocFormat.percent(r, uiLang) }
        when (doc.vatMode) {
            VatMode.STANDARD -> {
                SummaryRow(stringResource(R.string.tpl_sum_net), DocFormat.money(t.net, uiLang))
                // Each VAT group gives one row that shows its rate and basis in the label and its
                // tax as the value. An empty group list puts the gross row straight after net.
                t.groups.forEach { g ->
                    SummaryRow(
                        stringResource(R.string.tpl_sum_vat_rate, pct(g.rate), DocFormat.money(g.basis, uiLang)),
                        DocFormat.money(g.tax, uiLang),
                    )
                }
                SummaryRow(stringResource(R.string.tpl_sum_gross), DocFormat.money(t.gross, uiLang), emphasis = true)
            }
            // Other VAT modes: no tax summary lines.
            else -> {
                // Outside STANDARD mode, gross is shown under the plain total label, with no tax
                // rows.
                SummaryRow(stringResource(R.string.tpl_sum_net), DocFormat.money(t.net, uiLang))
                SummaryRow(stringResource(R.string.tpl_sum_total), DocFormat.money(t.gross, uiLang), emphasis = true)
            }
        }
        // All four conditions must hold, so a gross of zero or below (signum 0 or -1) hides the
        // notice even when isSmallAmount is true.
        if (doc.kind == TemplateKind.INVOICE && t.isSmallAmount && t.gross.signum() > 0 &&
            doc.vatMode != VatMode.REVERSE_CHARGE
        ) {
            Spacer(Modifier.height(4.dp))
            NoticeBox(stringResource(R.string.tpl_small_amount_hint))
        }
    }
}
