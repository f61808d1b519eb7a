/*
 * Renders the sender block of a document form without holding any state of its own. It reads
 * DocData and FormContext and reports every edit by passing a whole new DocData, built with copy,
 * to onChange, so the caller must feed that doc back in before the field shows the change. In
 * company mode it shows a notice and an override switch, and unless the override is on it shows
 * the sender only as read-only text. Some fields normalize input as it is written, and the IBAN is
 * checked with Iban.isValid whenever the section is composed.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox

// Sender section of the document form: one field per sender attribute, each writing
// a changed copy of the document back through onChange.
@Composable
fun SenderSection(
    doc: DocData,
    fc: FormContext,
    onChange: (DocData) -> Unit,
    onOverride: (Boolean) -> Unit,
) {
    FormSection(stringResource(R.string.tpl_section_sender)) {
        val s = doc.sender
        // Outside company mode no switch appears and the editable fields are always shown.
        if (fc.companyMode) {
            NoticeBox(stringResource(R.string.tpl_sender_from_company, fc.companyName))
            // The switch only reports the new value through onOverride and leaves doc unchanged,
            // so the caller has to update fc.overrideSender.
            SwitchRow(
                stringResource(R.string.tpl_sender_override),
                fc.overrideSender,
                onOverride,
                hint = stringResource(R.string.tpl_sender_override_hint)
            )
            // The locked text joins only non-blank values, one per line. The VAT ID is preferred
            // and the tax number is shown only when the VAT ID is blank, so a name plus a zipCity
            // with everything else blank gives two lines. Phone, email and bank data never appear
            // here.
            if (!fc.overrideSender) {
                // Verriegelt: nur die Absenderdaten der Firma als Klartext.
                Text(
                    text = listOf(s.name, s.street, s.zipCity, s.vatId.ifBlank { s.taxNo }, s.contactName)
                        .filter { it.isNotBlank() }.joinToString("\n"),
                    style = MaterialTheme.typography.bodyMedium
                )
                // This leaves only the section's content lambda, so FormSection still draws its
                // heading but none of the fields below are composed.
                return@FormSection
            }
        }

        // Each callback copies from the doc and s captured in this composition.
        Field(stringResource(R.string.tpl_f_name), s.name, { onChange(doc.copy(sender = s.copy(name = it))) }, capitalization = KeyboardCapitalization.Words)

        Field(stringResource(R.string.tpl_f_sender_addition), s.addition, { onChange(doc.copy(sender = s.copy(addition = it))) })

        Field(stringResource(R.string.tpl_f_street), s.street, { onChange(doc.copy(sender = s.copy(street = it))) }, capitalization = KeyboardCapitalization.Words)

        // Weights 0.35 and 0.65 share the row width left after the 8 dp gap.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(stringResource(R.string.tpl_f_zip), s.zip, { onChange(doc.copy(sender = s.copy(zip = it))) }, keyboardType = KeyboardType.Number, modifier = Modifier.weight(0.35f))
            Field(stringResource(R.string.tpl_f_city), s.city, { onChange(doc.copy(sender = s.copy(city = it))) }, capitalization = KeyboardCapitalization.Words, modifier = Modifier.weight(0.65f))
        }

        // Input is uppercased and cut to two characters, so typing "abc" stores "AB".
        Field(stringResource(R.string.tpl_f_country), s.country, { onChange(doc.copy(sender = s.copy(country = it.uppercase().take(2)))) }, capitalization = KeyboardCapitalization.Characters, hint = stringResource(R.string.tpl_f_country_hint))

        Field(stringResource(R.string.tpl_f_contact), s.contactName, { onChange(doc.copy(sender = s.copy(contactName = it))) }, capitalization = KeyboardCapitalization.Words)

        Field(stringResource(R.string.tpl_f_phone), s.phone, { onChange(doc.copy(sender = s.copy(phone = it))) }, keyboardType = KeyboardType.Phone)

        // Trimming here and for web means leading or trailing spaces are never stored.
        Field(stringResource(R.string.tpl_f_email), s.email, { onChange(doc.copy(sender = s.copy(email = it.trim()))) }, keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None)

        Field(stringResource(R.string.tpl_f_web), s.web, { onChange(doc.copy(sender = s.copy(web = it.trim()))) }, keyboardType = KeyboardType.Uri, capitalization = KeyboardCapitalization.None)

        Field(stringResource(R.string.tpl_f_tax_no), s.taxNo, { onChange(doc.copy(sender = s.copy(taxNo = it))) }, capitalization = KeyboardCapitalization.None)

        // The VAT ID is only uppercased, not trimmed or checked.
        Field(stringResource(R.string.tpl_f_vat_id), s.vatId, { onChange(doc.copy(sender = s.copy(vatId = it.uppercase()))) }, capitalization = KeyboardCapitalization.Characters)

        Field(stringResource(R.string.tpl_f_bank), s.bankName, { onChange(doc.copy(sender = s.copy(bankName = it))) }, capitalization = KeyboardCapitalization.Words)

        // An empty IBAN is allowed; only a filled-in, invalid one is flagged.
        val ibanInvalid = s.iban.isNotBlank() && !Iban.isValid(s.iban)
        // When the IBAN is valid or empty, this passes no hint and no error state.
        Field(
            stringResource(R.string.tpl_f_iban), s.iban,
            { onChange(doc.copy(sender = s.copy(iban = it.uppercase()))) },
            capitalization = KeyboardCapitalization.Characters,
            hint = if (ibanInvalid) stringResource(R.string.tpl_p_iban_invalid) else null,
            isError = ibanInvalid
        )

        // The BIC is uppercased but, unlike the IBAN, not validated.
        Field(stringResource(R.string.tpl_f_bic), s.bic, { onChange(doc.copy(sender = s.copy(bic = it.uppercase()))) }, capitalization = KeyboardCapitalization.Characters)

        // Only the editable path reaches this note, because the locked path returns earlier.
        Text(
            stringResource(R.string.tpl_sender_remembered),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
