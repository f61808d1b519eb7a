package de.zenvozo.pdf.templates

import java.math.BigDecimal

/** One parsed line as the totals engine takes it: quantity, net unit price and the chosen VAT percent. */
data class CalcItem(val qty: BigDecimal, val price: BigDecimal, val ratePercent: Int)
