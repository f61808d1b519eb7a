package de.zenvozo.pdf.tools

// Reads the item but gives no content type.
fun nullContentType(
    items: List<*>) = { index: Int -> items[index]; null }
