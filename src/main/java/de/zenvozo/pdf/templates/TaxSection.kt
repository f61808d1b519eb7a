/*
 * Renders the tax part of a form, where filter chips and a switch set the document's VAT mode and
 * a mode-specific notice or text field appears below them. Each edit is sent out through onChange
 * as a copy of DocData, and no state is kept here. Company mode locks the switch, and it also
 * locks the chips when the company profile is small-business.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox

@Composable
internal fun TaxSection(doc: DocData, fc: FormContext, onChange: (DocData) -> Unit) {
    FormSection(stringResource(R.string.tpl_section_tax)) {
        // This is true only when company mode is on and the sender is not overridden, so setting
        // overrideSender unlocks every control.
        val companyMode = fc.companyMode && !fc.overrideSender
        // VAT mode chips: locked while company mode applies a small-business company profile.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = doc.vatMode == VatMode.STANDARD,
                onClick = { onChange(doc.copy(vatMode = VatMode.STANDARD)) },
                enabled = !companyMode || !fc.companySmallBusiness,
                label = { BidiText(stringResource(R.string.tpl_vat_standard)) },
            )
            FilterChip(
                selected = doc.vatMode == VatMode.REVERSE_CHARGE,
                onClick = { onChange(doc.copy(vatMode = VatMode.REVERSE_CHARGE)) },
                enabled = !companyMode || !fc.companySmallBusiness,
                label = { BidiText(stringResource(R.string.tpl_vat_reverse)) },
            )
        }
        // The switch is checked only in SMALL_BUSINESS mode. Checking it while in REVERSE_CHARGE
        // mode replaces that mode, and unchecking it always falls back to STANDARD.
        SwitchRow(
            label = stringResource(R.string.tpl_vat_small_business),
            checked = doc.vatMode == VatMode.SMALL_BUSINESS,
            onChange = { onChange(doc.copy(vatMode = if (it) VatMode.SMALL_BUSINESS else VatMode.STANDARD)) },
            hint = stringResource(R.string.tpl_vat_small_business_hint),
            enabled = !companyMode,
        )
        // Only STANDARD mode shows the exemption note field. Because mode changes copy only
        // vatMode, an exemptionNote that was typed earlier stays in the document while it is
        // hidden.
        when (doc.vatMode) {
            VatMode.SMALL_BUSINESS -> NoticeBox(
                stringResource(R.string.tpl_pdf_small_business_note),
            )
            VatMode.REVERSE_CHARGE -> NoticeBox(
                stringResource(R.string.tpl_vat_reverse_hint),
            )
            VatMode.STANDARD -> Field(
                label = stringResource(R.string.tpl_f_exemption_note),
                value = doc.exemptionNote,
                onValueChange = { onChange(doc.copy(exemptionNote = it)) },
                singleLine = false,
                minLines = 1,
                hint = stringResource(R.string.tpl_f_exemption_note_hint),
            )
        }
    }
}
