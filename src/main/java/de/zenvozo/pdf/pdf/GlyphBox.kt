/*
 * Holds one text character with its box corners and font size.
 */
package de.zenvozo.pdf.pdf

data class GlyphBox(
    val ch: String,
    val x0: Float, val y0: Float, val x1: Float, val y1: Float,
    val sizePt: Float,
)
