package de.zenvozo.pdf.templates

/** One line item as the user typed it — the calculation input. qty/price are
 *  raw strings (German decimal comma allowed); parsed only at calc time. */
data class ItemInput(
    val description: String = "",
    val qty: String = "1",
    val unit: String = "C62",
    val price: String = "",
    val rate: Int = 19,
)
