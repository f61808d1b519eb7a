package de.zenvozo.pdf.pdf

/** A text-search hit: the page and the bounding box of the match. */
data class SearchHit(val page: Int, val x0: Float, val y0: Float, val x1: Float, val y1: Float)
