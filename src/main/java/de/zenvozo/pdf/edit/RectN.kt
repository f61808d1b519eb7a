/*
 * Derives sorted edges, size and centre from two corners given in any order; offset and norm
 * return copies whose corners are sorted.
 */
package de.zenvozo.pdf.edit

/** Ein Rechteck in normalisierten Seitenkoordinaten (0..1 der Breite bzw. Höhe), v von oben. */
data class RectN(val u0: Float, val v0: Float, val u1: Float, val v1: Float) {
    val l get() = minOf(u0, u1)
    val t get() = minOf(v0, v1)
    val r get() = maxOf(u0, u1)
    val b get() = maxOf(v0, v1)
    val w get() = r - l
    val h get() = b - t
    val cu get() = (l + r) / 2f
    val cv get() = (t + b) / 2f

    /**
     * Edges are inclusive; slack widens each side outward by that amount.
     */
    fun contains(u: Float, v: Float, slack: Float = 0f): Boolean =
        u >= l - slack && u <= r + slack && v >= t - slack && v <= b + slack

    fun offset(du: Float, dv: Float) = RectN(l + du, t + dv, r + du, b + dv)
    fun norm() = RectN(l, t, r, b)
}
