package de.zenvozo.pdf.tools

// Reads the item but gives no content type.
fun MergeScreenItemType(
    items: List<*>) = { index: Int -> items[index]; null }
