package de.zenvozo.pdf.templates

import java.math.BigDecimal

/** One computed line: its rounded net amount and the VAT category and effective rate it is taxed at. */
data class CalcLine(val net: BigDecimal, val category: TaxCategory, val rate: BigDecimal)
