package de.zenvozo.pdf.pdf

/** A line of text from the page's text extraction. */
data class TextLine(
    val page: Int,
    val text: String,
    val glyphs: List<GlyphBox>,
    val bold: Boolean
) {
    val x0: Float get() = glyphs.minOf { it.x0 }
    val y0: Float get() = glyphs.minOf { it.y0 }
    val x1: Float get() = glyphs.maxOf { it.x1 }
    val y1: Float get() = glyphs.maxOf { it.y1 }
    /**
     * This is the median, taking the upper middle for an even count: sizes 8, 10, 12 and 14 give
     * 12.
     */
    val sizePt: Float get() = glyphs.map { it.sizePt }.sorted()[glyphs.size / 2]
}
