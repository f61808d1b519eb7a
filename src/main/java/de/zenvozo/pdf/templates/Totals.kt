package de.zenvozo.pdf.templates

import java.math.BigDecimal

/** Derived totals of a document. */
data class Totals(
    val lines: List<CalcLine>,
    val groups: List<TaxGroup>,
    val net: BigDecimal,
    val tax: BigDecimal,
    val gross: BigDecimal,
    /** Skonto amount, or null when none is offered. */
    val skonto: BigDecimal? = null,
    /** Amount payable when the skonto is taken. */
    val payableWithSkonto: BigDecimal? = null,
) {
    /** True when the gross total is non-negative and at most [InvoiceCalc.SMALL_AMOUNT_LIMIT]. */
    val isSmallAmount: Boolean
        get() = gross.signum() >= 0 && gross <= InvoiceCalc.SMALL_AMOUNT_LIMIT

    val ratesUsed: List<BigDecimal>
        get() = groups.map { it.rate }.distinct()

    companion object {
        val EMPTY = Totals(emptyList(), emptyList(), Money.ZERO, Money.ZERO, Money.ZERO)
    }
}
