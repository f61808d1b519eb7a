/*
 * Builds the form block for the document's recipient, titled as payer on receipts. Every field
 * reads from doc.recipient and, on each edit, produces a new DocData via copy that is passed to
 * onChange. Nothing is held locally, so the caller must feed the updated doc back for edits to
 * show. The customer-pick button appears only when fc.hasCustomers, and the invoice-only fields
 * appear only for INVOICE documents.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

@Composable
fun RecipientSection(doc: DocData, fc: FormContext, onChange: (DocData) -> Unit, onPickCustomer: () -> Unit) {
    FormSection(stringResource(if (doc.kind == TemplateKind.RECEIPT) R.string.tpl_section_payer else R.string.tpl_section_recipient)) {
        val r = doc.recipient
        // Copies the captured recipient through f and puts it into a copy of the captured doc, so
        // each edit starts from the doc of the current composition.
        fun upd(f: (Party) -> Party) = onChange(doc.copy(recipient = f(r)))
        // Only tells the caller that a pick was requested; applying a chosen customer happens
        // outside this function.
        if (fc.hasCustomers) OutlinedButton(onClick = onPickCustomer) { Text(stringResource(R.string.tpl_pick_customer)) }
        Field(stringResource(R.string.tpl_f_name),         r.name,     onValueChange = { v -> upd { it.copy(name = v) } }, capitalization = KeyboardCapitalization.Words)
        Field(stringResource(R.string.tpl_f_recipient_addition), r.addition, onValueChange = { v -> upd { it.copy(addition = v) } })
        Field(stringResource(R.string.tpl_f_street),       r.street,   onValueChange = { v -> upd { it.copy(street = v) } }, capitalization = KeyboardCapitalization.Words)
        // The weights split the row's width after spacing roughly 35 to 65 between zip and city.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Field(stringResource(R.string.tpl_f_zip),      r.zip,      onValueChange = { v -> upd { it.copy(zip = v) } },     keyboardType = KeyboardType.Number, modifier = Modifier.weight(0.35f))
            Field(stringResource(R.string.tpl_f_city),     r.city,     onValueChange = { v -> upd { it.copy(city = v) } },    capitalization = KeyboardCapitalization.Words, modifier = Modifier.weight(0.65f))
        }
        // Country is kept as a two-letter uppercase code
        Field(stringResource(R.string.tpl_f_country),      r.country,  onValueChange = { v -> upd { it.copy(country = v.uppercase().take(2)) } }, capitalization = KeyboardCapitalization.Characters, hint = stringResource(R.string.tpl_f_country_hint))
        // For other kinds these values are not shown, but they stay in doc unchanged.
        if (doc.kind == TemplateKind.INVOICE) {
            // Only uppercased, not trimmed or limited, so typing "de123" stores "DE123".
            Field(stringResource(R.string.tpl_f_buyer_vat_id), r.vatId, onValueChange = { v -> upd { it.copy(vatId = v.uppercase()) } }, capitalization = KeyboardCapitalization.Characters)
            // Trimming runs on every keystroke, so a typed leading or trailing space is dropped at
            // once.
            Field(stringResource(R.string.tpl_f_buyer_email),  r.email,  onValueChange = { v -> upd { it.copy(email = v.trim()) } },   keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None)
            // The buyer reference is a field of doc rather than of the recipient, so it skips upd
            // and is stored exactly as typed.
            Field(stringResource(R.string.tpl_f_buyer_reference), doc.buyerReference,
                onValueChange = { v -> onChange(doc.copy(buyerReference = v)) },
                capitalization = KeyboardCapitalization.None,
                hint = stringResource(R.string.tpl_f_buyer_reference_hint))
        }
    }
}
