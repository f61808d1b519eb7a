/*
 * Renders the document-level fields of a template form as one FormSection and reports each edit
 * upward. The composable keeps no state of its own: each input callback builds a copy of the
 * incoming DocData with one field replaced and passes it to onChange. The caller must store that
 * copy and recompose with it for the edit to show. Which fields appear depends only on doc.kind.
 */
package de.zenvozo.pdf.templates

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import de.zenvozo.pdf.R

// Draws the document section of the template form: the language, number, dates, references and
// subject fields, chosen by the kind of document.
@Composable
fun DocumentSection(doc: DocData, fc: FormContext, onChange: (DocData) -> Unit) {
    FormSection(stringResource(R.string.tpl_section_document)) {
        Dropdown(
            stringResource(R.string.tpl_f_language),
            listOf(
                "de" to stringResource(R.string.tpl_lang_de),
                "en" to stringResource(R.string.tpl_lang_en),
                "sq" to stringResource(R.string.tpl_lang_sq),
            ),
            doc.language,
            { onChange(doc.copy(language = it)) },
        )
        // Only kinds flagged numbered show the number field. It is read-only with a no-op callback
        // and displays fc.numberText, and its hint tells whether doc.number is still blank.
        if (doc.kind.numbered) {
            Field(
                stringResource(R.string.tpl_f_number),
                fc.numberText,
                {},
                readOnly = true,
                hint = stringResource(if (doc.number.isBlank())
                    R.string.tpl_number_assigned_at_export else R.string.tpl_number_issued),
            )
        }
        // The main date cannot be cleared: a null from the picker is dropped. The other date
        // fields set nullable and pass null through.
        DateField(stringResource(R.string.tpl_f_date), doc.date,
            { it?.let { d -> onChange(doc.copy(date = d)) } })
        when (doc.kind) {
            TemplateKind.INVOICE -> {
                DateField(stringResource(R.string.tpl_f_service_date), doc.serviceDate,
                    { onChange(doc.copy(serviceDate = it)) }, nullable = true)
                DateField(stringResource(R.string.tpl_f_service_end), doc.serviceEnd,
                    { onChange(doc.copy(serviceEnd = it)) }, nullable = true)
            }
            // Delivery and order reuse serviceDate under a delivery-date label, so this field
            // edits the same value that invoices show as the service date.
            TemplateKind.DELIVERY, TemplateKind.ORDER -> {
                DateField(stringResource(R.string.tpl_f_delivery_date), doc.serviceDate,
                    { onChange(doc.copy(serviceDate = it)) }, nullable = true)
            }
            TemplateKind.OFFER -> {
                DateField(stringResource(R.string.tpl_f_valid_until), doc.validUntil,
                    { onChange(doc.copy(validUntil = it)) }, nullable = true)
            }
            else -> Unit
        }
        // Customer number is hidden for receipts and letters. The reference fields turn off
        // automatic capitalization.
        if (doc.kind != TemplateKind.RECEIPT && doc.kind != TemplateKind.LETTER) {
            Field(stringResource(R.string.tpl_f_customer_no), doc.customerNo,
                { onChange(doc.copy(customerNo = it)) },
                capitalization = KeyboardCapitalization.None)
        }
        if (doc.kind != TemplateKind.RECEIPT) {
            Field(stringResource(R.string.tpl_f_your_ref), doc.yourRef,
                { onChange(doc.copy(yourRef = it)) },
                capitalization = KeyboardCapitalization.None)
            DateField(stringResource(R.string.tpl_f_your_ref_date), doc.yourRefDate,
                { onChange(doc.copy(yourRefDate = it)) }, nullable = true)
        }
        // Letters get our reference instead of the custom title, and receipts get neither.
        if (doc.kind == TemplateKind.LETTER) {
            Field(stringResource(R.string.tpl_f_our_ref), doc.ourRef,
                { onChange(doc.copy(ourRef = it)) },
                capitalization = KeyboardCapitalization.None)
        } else if (doc.kind != TemplateKind.RECEIPT) {
            Field(
                stringResource(R.string.tpl_f_custom_title), doc.subject,
                { onChange(doc.copy(subject = it)) },
                hint = stringResource(R.string.tpl_f_custom_title_hint),
            )
        }
    }
}
