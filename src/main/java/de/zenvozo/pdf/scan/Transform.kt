/*
 * Scales and then shifts points, and unmap undoes map: with scale 2 and dx 1, x=3 maps to 7 and
 * back to 3.
 */
package de.zenvozo.pdf.scan

data class Transform(
    val scale: Double,
    val dx: Double,
    val dy: Double
) {
    fun map(p: Pt): Pt = Pt(p.x * scale + dx, p.y * scale + dy)

    fun unmap(p: Pt): Pt = Pt((p.x - dx) / scale, (p.y - dy) / scale)
}
