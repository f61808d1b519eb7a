/*
 * Renders an editable list of document line items and reports every edit by building a new DocData
 * and passing it to onChange, so the caller owns the state and recomposes with the new value. Each
 * edit helper copies the item list, changes or drops one entry and hands back a copied document.
 * Price fields, VAT rate chips and a live net amount appear only when the document shows prices.
 * Quantity and price stay free text and are checked with Money.parse, both to mark errors and to
 * decide whether a net amount can be shown.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

// Items section: the document lines with their fields, rate chips, net amounts and an add button.
@Composable
fun ItemsSection(
    doc: DocData,
    fc: FormContext,
    onChange: (DocData) -> Unit,
) {
    val context = LocalContext.current
    val uiLang = TemplateTexts.appLanguage(context)

    // Replaces entry i with transform applied to input, the item captured when this row was
    // composed; toMutableList makes a copy, so doc.items itself is never changed.
    fun updateItem(i: Int, input: ItemInput, transform: (ItemInput) -> ItemInput) {
        val list = doc.items.toMutableList()
        list[i] = transform(input)
        onChange(doc.copy(items = list))
    }
    // Filters by position rather than by value, so an identical item elsewhere in the list
    // survives; an index outside the list leaves every item in place.
    fun removeItem(i: Int) {
        val list = doc.items.filterIndexed { idx, _ -> idx != i }
        onChange(doc.copy(items = list))
    }

    FormSection(stringResource(R.string.tpl_section_items)) {
        if (doc.kind == TemplateKind.DELIVERY) {
            SwitchRow(
                stringResource(R.string.tpl_show_prices),
                doc.showPrices, { onChange(doc.copy(showPrices = it)) }
            )
        }
        // Pairs each unit code with its display label, so a code X appears as "label (X)"; the
        // list is built once per composition and shared by every row's dropdown.
        val unitOptions = UnitCodes.all.map { it to "${TemplateTexts.unitLabel(context, it)} ($it)" }
        doc.items.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.tpl_item_n, index + 1),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Disabled while only one item remains, so this button can never leave the list
                // empty.
                IconButton(onClick = { removeItem(index) }, enabled = doc.items.size > 1) {
                    Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.delete))
                }
            }
            Field(
                stringResource(R.string.tpl_f_item_description),
                item.description,
                { v -> updateItem(index, item) { it.copy(description = v) } },
                singleLine = false,
                minLines = 2,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A blank quantity is not flagged; only a non-blank value that Money.parse rejects
                // is shown as an error.
                Field(
                    stringResource(R.string.tpl_f_item_qty),
                    item.qty,
                    { v -> updateItem(index, item) { it.copy(qty = v) } },
                    keyboardType = KeyboardType.Decimal,
                    modifier = Modifier.weight(0.8f),
                    isError = item.qty.isNotBlank() && Money.parse(item.qty) == null,
                )
                Dropdown(
                    stringResource(R.string.tpl_f_item_unit),
                    unitOptions,
                    item.unit,
                    { v -> updateItem(index, item) { it.copy(unit = v) } },
                    modifier = Modifier.weight(1.2f),
                )
            }
            // This checks pricesShown, while the switch above writes showPrices.
            if (doc.pricesShown) {
                // Kein Preis ist legitim; nur ein nicht-leerer, aber unlesbarer Wert markiert.
                val priceError = item.price.isNotBlank() && Money.parse(item.price) == null
                Field(
                    stringResource(R.string.tpl_f_item_price),
                    item.price,
                    { v -> updateItem(index, item) { it.copy(price = v) } },
                    keyboardType = KeyboardType.Decimal,
                    isError = priceError,
                )
                // In any other VAT mode the chips are hidden, but the item keeps its stored rate.
                if (doc.vatMode == VatMode.STANDARD) {
                    RateChips(item.rate) { r -> updateItem(index, item) { it.copy(rate = r) } }
                }
                // Netto der Position, live berechnet.
                val qty = Money.parse(item.qty)
                val price = Money.parse(item.price)
                // The net line appears only when both values parse, so a blank or unreadable
                // quantity or price hides it instead of showing a partial amount; the result of
                // lineNet is formatted in the app language.
                if (qty != null && price != null) {
                    Text(
                        text = stringResource(
                            R.string.tpl_item_net,
                            DocFormat.money(InvoiceCalc.lineNet(qty, price), uiLang)
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // A new item copies the unit and rate of the last item, so a run of similar lines needs no
        // re-entry; with an empty list the fixed defaults "C62" and 19 are used.
        OutlinedButton(onClick = {
            // Neue Position übernimmt Einheit und MwSt-Satz der vorigen.
            val prev = doc.items.lastOrNull()
            onChange(doc.copy(items = doc.items + ItemInput(unit = prev?.unit ?: "C62", rate = prev?.rate ?: 19)))
        }) {
            Icon(Icons.Outlined.Add, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.tpl_add_item))
        }
    }
}
