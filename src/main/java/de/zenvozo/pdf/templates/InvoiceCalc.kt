package de.zenvozo.pdf.templates

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Totals engine — the single source of truth for every computed field.
 *
 * All arithmetic here is exact [BigDecimal], rounded to whole cents.
 */
object InvoiceCalc {

    /** Upper bound for a small-amount invoice. */
    val SMALL_AMOUNT_LIMIT: BigDecimal = BigDecimal("250.00")

    /** One invoice line: net = qty × price, rounded half-up to cents. */
    fun lineNet(qty: BigDecimal, price: BigDecimal): BigDecimal =
        Money.round(qty.multiply(price))

    /**
     * The printed VAT rate per line: configured percent under the Standard
     * scheme, 0 under Kleinunternehmer, 0 (reverse charge) under § 13b.
     */
    fun effectiveRate(mode: VatMode, ratePercent: Int): BigDecimal = when (mode) {
        // Scale 2 makes 19 become 19.00, so equal rates group together under BigDecimal equality,
        // which is scale-sensitive.
        VatMode.STANDARD -> BigDecimal(ratePercent).setScale(2)
        VatMode.SMALL_BUSINESS, VatMode.REVERSE_CHARGE -> Money.ZERO
    }

    /**
     * Category per VAT scheme: Standard → STANDARD for a positive rate, else
     * EXEMPT with an exemption note, else ZERO; small business → EXEMPT;
     * reverse charge → REVERSE_CHARGE.
     */
    fun category(mode: VatMode, ratePercent: Int, hasExemptionNote: Boolean): TaxCategory =
        when (mode) {
            VatMode.STANDARD -> when {
                ratePercent > 0 -> TaxCategory.STANDARD
                // The exemption note is per document, so it marks every non-positive-rate line
                // EXEMPT.
                hasExemptionNote -> TaxCategory.EXEMPT
                else -> TaxCategory.ZERO
            }
            VatMode.SMALL_BUSINESS -> TaxCategory.EXEMPT
            VatMode.REVERSE_CHARGE -> TaxCategory.REVERSE_CHARGE
        }

    /** Tax owed for a basis at [rate] percent, rounded half-up to cents. */
    fun tax(basis: BigDecimal, rate: BigDecimal): BigDecimal =
        basis.multiply(rate)
            .divide(Money.HUNDRED, 2, RoundingMode.HALF_UP)

    /** Early-payment discount granted on the gross total. */
    fun skonto(gross: BigDecimal, percent: BigDecimal): BigDecimal =
        gross.multiply(percent).divide(Money.HUNDRED, 2, RoundingMode.HALF_UP)

    /**
     * Compute all totals. Deterministic: breakdown ordered by rate desc, then
     * category.
     */
    fun calc(
        items: List<CalcItem>,
        mode: VatMode,
        hasExemptionNote: Boolean = false,
        skontoPercent: BigDecimal? = null,
    ): Totals {
        val lines = items.map { item ->
            CalcLine(
                net = lineNet(item.qty, item.price),
                category = category(mode, item.ratePercent, hasExemptionNote),
                rate = effectiveRate(mode, item.ratePercent),
            )
        }

        // one TaxGroup per (category, rate), order-stable by first occurrence
        val groups = lines.groupBy { it.category to it.rate }.map { (key, ls) ->
            val basis = ls.fold(Money.ZERO) { acc, l -> acc + l.net }
            // Tax is rounded once per group, not per line. Three 0.03 lines at 19% give 0.02 here,
            // versus 0.03 from per-line rounding.
            TaxGroup(key.first, key.second, basis, tax(basis, key.second))
        }.sortedWith(
            compareByDescending<TaxGroup> { it.rate }.thenBy { it.category.ordinal }
        )

        val net = lines.fold(Money.ZERO) { acc, l -> acc + l.net }
        val vat = groups.fold(Money.ZERO) { acc, g -> acc + g.tax }
        val gross = net + vat

        // A null, zero or negative percent leaves skonto and due null, not 0.00. For example,
        // gross 119.00 at 2% gives skonto 2.38 and due 116.62.
        val skonto = skontoPercent?.takeIf { it.signum() > 0 }?.let { skonto(gross, it) }
        val due = skonto?.let { gross - it }

        return Totals(
            lines = lines,
            groups = groups,
            net = net,
            tax = vat,
            gross = gross,
            skonto = skonto,
            payableWithSkonto = due,
        )
    }

    /** Convenience: pull the item/skonto inputs straight off the document. */
    fun calc(doc: DocData): Totals {
        // Kinds without items total EMPTY whatever their contents.
        if (!doc.kind.hasItems) return Totals.EMPTY
        val items = Validation.usedItems(doc).map {
            // Unparsable qty or price counts as 0, so the line nets 0.00 instead of failing.
            CalcItem(Money.parse(it.qty) ?: BigDecimal.ZERO, Money.parse(it.price) ?: BigDecimal.ZERO, it.rate)
        }
        return calc(
            items = items,
            mode = doc.vatMode,
            hasExemptionNote = doc.exemptionNote.isNotBlank(),
            skontoPercent = Money.parse(doc.skontoPercent),
        )
    }

    /** Receipts (Quittung): split a GROSS amount into net and VAT. Kept exact:
     *  net = gross / (1 + r/100) rounded, vat = gross − net, so the parts
     *  always re-add. */
    fun receiptSplit(gross: BigDecimal, ratePercent: Int, mode: VatMode): Pair<BigDecimal, BigDecimal> {
        val g = Money.round(gross)
        // Outside Standard, or at a non-positive rate, the whole gross is net.
        if (mode != VatMode.STANDARD || ratePercent <= 0) return g to Money.ZERO
        // ratePercent/100 always terminates, so the unscaled divide is exact. Gross 100.00 at 19%
        // gives net 84.03 and VAT 15.97.
        val net = g.divide(BigDecimal.ONE + BigDecimal(ratePercent).divide(Money.HUNDRED), 2, RoundingMode.HALF_UP)
        return net to (g - net)
    }
}
