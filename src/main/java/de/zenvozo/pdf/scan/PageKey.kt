package de.zenvozo.pdf.scan

/** Resolves the list key for the page at [i] through the given [key] function. */
private fun pageKey(key: (Int, ScanPage) -> Any, items: List<ScanPage>, i: Int): Any =
    key(i, items[i])
