package de.zenvozo.pdf.pages

import de.zenvozo.pdf.pdf.PageSpec

/** Page entry: a key plus the page spec. */
internal data class Entry(
    val key: Long,
    val spec: PageSpec,
)
