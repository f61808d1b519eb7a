/*
 * Holds one pen or highlighter stroke as page points with colour and width, and moving it shifts
 * every point by the same offset.
 */
package de.zenvozo.pdf.edit

data class InkItem(
    override val id: Long,
    override val page: Int,
    val points: List<NPoint>,
    val color: Int,
    /** Strichstärke in Punkten. */
    val widthPt: Float,
    val highlighter: Boolean
) : Item() {

    /**
     * Spans the smallest and largest u and v over all points, and an empty point list throws.
     */
    override fun bounds(aspect: Float): RectN {
        val u0 = points.minOf { it.u }; val v0 = points.minOf { it.v }
        val u1 = points.maxOf { it.u }; val v1 = points.maxOf { it.v }
        return RectN(u0, v0, u1, v1)
    }

    override fun moved(du: Float, dv: Float) =
        copy(points = points.map { it.copy(u = it.u + du, v = it.v + dv) })
}
