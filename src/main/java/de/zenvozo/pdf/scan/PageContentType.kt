package de.zenvozo.pdf.scan

/** All pages share a single (null) content type. */
private fun pageContentType(items: List<ScanPage>, i: Int): Any? {
    // Indexing still throws for an out-of-range index, even though every page returns null.
    items[i]
    return null
}
