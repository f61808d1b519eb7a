package de.zenvozo.pdf.edit

/** Geometrisches Element (Linie, Pfeil, Rechteck, Ellipse) – von einem Punkt zum anderen. */
data class ShapeItem(
    override val id: Long,
    override val page: Int,
    val kind: ShapeKind,
    val a: NPoint,
    val b: NPoint,
    val color: Int,       // 0xAARRGGBB
    val widthPt: Float,   // Strichstärke in Punkt
) : Item() {
    /**
     * aspect is ignored; the box spans both endpoints, so a horizontal line has zero height.
     */
    override fun bounds(aspect: Float) =
        RectN(minOf(a.u, b.u), minOf(a.v, b.v), maxOf(a.u, b.u), maxOf(a.v, b.v))
    /**
     * Both endpoints shift equally, keeping length and direction.
     */
    override fun moved(du: Float, dv: Float) =
        copy(a = a.copy(u = a.u + du, v = a.v + dv), b = b.copy(u = b.u + du, v = b.v + dv))
}
