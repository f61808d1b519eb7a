/*
 * Builds two edit form sections for a document: free texts, and receipt data (amount, VAT mode,
 * rate, purpose, place, notes). Neither section holds state. Each field hands onChange a copy of
 * the document with one property changed, so the caller must pass the new DocData back in for an
 * edit to show. The receipt section parses the amount and, when parsing succeeds, shows the net
 * and tax split.
 */
package de.zenvozo.pdf.templates

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import de.zenvozo.pdf.R

// Each section is a composable that reads the document and reports changes through a callback.

@Composable
fun TextsSection(doc: DocData, onChange: (DocData) -> Unit) {
    FormSection(stringResource(R.string.tpl_section_texts)) {
        Field(stringResource(R.string.tpl_f_intro), doc.intro, { onChange(doc.copy(intro = it)) }, singleLine = false, minLines = 2)
        Field(stringResource(R.string.tpl_f_notes), doc.notes, { onChange(doc.copy(notes = it)) }, singleLine = false, minLines = 2)
        Field(stringResource(R.string.tpl_f_closing), doc.closing, { onChange(doc.copy(closing = it)) }, singleLine = false, minLines = 2)
    }
}

@Composable
fun ReceiptSection(doc: DocData, fc: FormContext, onChange: (DocData) -> Unit) {
    // The split amounts are formatted in the app's language, read from the current context.
    val uiLang = TemplateTexts.appLanguage(LocalContext.current)
    FormSection(stringResource(R.string.tpl_section_receipt)) {
        // Only non-blank text that Money.parse rejects is flagged as an error, so an empty amount
        // is not an error.
        Field(
            label = stringResource(R.string.tpl_f_amount), value = doc.amount, onValueChange = { onChange(doc.copy(amount = it)) }, keyboardType = KeyboardType.Decimal,
            isError = doc.amount.isNotBlank() && Money.parse(doc.amount) == null,
        )
        // In company mode the VAT setting follows the company unless the sender is overridden.
        val smallBusiness = fc.companyMode && !fc.overrideSender
        // When smallBusiness is true the switch is disabled, and doc.vatMode keeps whatever value
        // it already has.
        SwitchRow(
            stringResource(R.string.tpl_vat_small_business),
            doc.vatMode == VatMode.SMALL_BUSINESS,
            { onChange(doc.copy(vatMode = if (it) VatMode.SMALL_BUSINESS else VatMode.STANDARD)) },
            enabled = !smallBusiness,
        )
        // While the rate chips are hidden, receiptRate is still kept and still passed to
        // receiptSplit.
        if (doc.vatMode == VatMode.STANDARD) {
            RateChips(doc.receiptRate, { onChange(doc.copy(receiptRate = it)) })
        }
        // No split line appears for a blank or unparsable amount.
        val gross = Money.parse(doc.amount)
        if (gross != null) {
            val (net, tax) = InvoiceCalc.receiptSplit(gross, doc.receiptRate, doc.vatMode)
            Text(
                stringResource(R.string.tpl_receipt_split, DocFormat.money(net, uiLang), DocFormat.money(tax, uiLang)),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        Field(
            stringResource(R.string.tpl_f_purpose), doc.purpose, { onChange(doc.copy(purpose = it)) }, singleLine = false, minLines = 2
        )
        Field(
            stringResource(R.string.tpl_f_place), doc.place, { onChange(doc.copy(place = it)) }, capitalization = KeyboardCapitalization.Words
        )
        // This writes the same doc.notes as TextsSection, so an edit in either section shows in
        // both.
        Field(stringResource(R.string.tpl_f_notes), doc.notes, { onChange(doc.copy(notes = it)) }, singleLine = false, minLines = 1)
    }
}
