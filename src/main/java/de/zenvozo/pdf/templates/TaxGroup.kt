package de.zenvozo.pdf.templates

import java.math.BigDecimal

/** Subtotal per VAT category and rate. */
data class TaxGroup(
    val category: TaxCategory,
    val rate: BigDecimal,
    val basis: BigDecimal,
    val tax: BigDecimal,
)
