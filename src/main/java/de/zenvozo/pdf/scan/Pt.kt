/*
 * Immutable point with vector arithmetic, where dist from (0,0) to (3,4) gives 5.
 */
package de.zenvozo.pdf.scan

import kotlin.math.hypot

/** zweidimensionaler Punkt. */
data class Pt(val x: Double, val y: Double) {
    operator fun plus(o: Pt) = Pt(x + o.x, y + o.y)
    operator fun minus(o: Pt) = Pt(x - o.x, y - o.y)
    operator fun times(k: Double) = Pt(x * k, y * k)
    fun dist(o: Pt) = hypot(x - o.x, y - o.y)
}
