package de.zenvozo.pdf.scan

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Reine Geometrie des Scanners — keine Android-Abhängigkeit. Konventionen durchgängig:
 *  • Quad im Uhrzeigersinn auf dem Bildschirm (kanonisch, [order], y nach unten):
 *    0 = oben-links, 1 = oben-rechts, 2 = unten-rechts, 3 = unten-links.
 *  • Analyse-Koordinaten liegen in [0,1]², Flächen in Pixeln/Ansicht-Pixeln.
 */
object ScanGeometry {

    /** Long-Edge der A4-Fit-Seite, Punkte (72 dpi). Landscape und Portrait. */
    const val FIT_LONG_PT = 841.89

    // ── Quad ────────────────────────────────────────────────────────────────

    /** Sortiert 4 beliebige Ecken auf die kanonische Reihenfolge. */
    fun order(pts: List<Pt>): List<Pt> {
        require(pts.size == 4) { "need 4 points" }
        val cx = pts.sumOf { it.x } / 4
        val cy = pts.sumOf { it.y } / 4
        // Nach Winkel aufsteigend sortieren (im y-nach-unten-System läuft das
        // im Uhrzeigersinn).
        val byAngle = pts.sortedBy { atan2(it.y - cy, it.x - cx) }
        // Die Ecke mit kleinstem x+y ist oben-links; dort beginnt die Reihe.
        val start = (0 until 4).minBy { byAngle[it].x + byAngle[it].y }
        // Rotating the angle-sorted list keeps the clockwise order and puts the smallest x+y
        // corner at index 0.
        return (0 until 4).map { byAngle[(start + it) % 4] }
    }

    /** Shoelace-Fläche. */
    fun area(pts: List<Pt>): Double {
        var s = 0.0
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            s += a.x * b.y - b.x * a.y
        }
        // The signed sum is twice the area and its sign depends on winding, so abs makes either
        // direction work; the unit square gives 2 / 2 = 1.
        return abs(s) / 2
    }

    /** Alle inneren Winkel positiv (konvex, gleichsinnig). */
    fun isConvex(pts: List<Pt>): Boolean {
        if (pts.size < 3) return false
        var sign = 0
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            val c = pts[(i + 2) % pts.size]
            val cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            // Collinear neighbours and repeated points count as not convex.
            if (abs(cross) < 1e-9) return false // degeneriert
            val s = if (cross > 0) 1 else -1
            // The first turn fixes the direction; any later turn the other way rejects the quad,
            // so both windings pass.
            if (sign == 0) sign = s else if (s != sign) return false
        }
        return true
    }

    /**
     * Zielbild-Maße aus einem kanonischen Quad: Breite = max(oben, unten),
     * Höhe = max(links, rechts). Optional auf [maxLong] begrenzt (Seitenverhältnis
     * bleibt erhalten). Mindestens 1×1.
     */
    fun targetSize(q: List<Pt>, maxLong: Int = Int.MAX_VALUE): Pair<Int, Int> {
        val tl = q[0]; val tr = q[1]; val br = q[2]; val bl = q[3]
        var w = maxOf(tl.dist(tr), bl.dist(br))
        var h = maxOf(tl.dist(bl), tr.dist(br))
        val long = maxOf(w, h)
        if (long > maxLong) {
            // Both sides get the same factor, e.g. 4000×3000 with maxLong 2000 gives 2000×1500.
            val f = maxLong / long
            w *= f; h *= f
        }
        // Rounding can give 0 for tiny quads, so each side is floored at 1.
        return max(1, w.roundToInt()) to max(1, h.roundToInt())
    }

    /** Voll-Bild-Quad. */
    fun fullQuad(w: Double, h: Double): List<Pt> =
        listOf(Pt(0.0, 0.0), Pt(w, 0.0), Pt(w, h), Pt(0.0, h))

    fun clamp(p: Pt, w: Double, h: Double) = Pt(p.x.coerceIn(0.0, w), p.y.coerceIn(0.0, h))

    /** Größte Eckverschiebung zwischen zwei Quads gleicher Reihenfolge (Bildschirm-px). */
    fun maxCornerDistance(a: List<Pt>, b: List<Pt>): Double =
        a.indices.maxOf { a[it].dist(b[it]) }

    /** Exponentielle Glättung (α = Neuanteil). Gleiche Reihenfolge vorausgesetzt. */
    fun smooth(prev: List<Pt>, next: List<Pt>, alpha: Double): List<Pt> =
        prev.indices.map { prev[it] * (1 - alpha) + next[it] * alpha }

    // ── Rotation ────────────────────────────────────────────────────────────

    /** Breite × Höhe eines w×h-Bildes nach Rotation um [degrees] (90-Schritte). */
    fun rotatedSize(w: Int, h: Int, degrees: Int): Pair<Int, Int> =
        if (norm(degrees) % 180 == 0) w to h else h to w

    /**
     * Bild-Pixel (w×h vor der Rotation) → Analyse-Koordinaten (nach Rotation).
     * CW um 90°: (x,y) → (H-y, x). Analog 180°/270°.
     */
    fun rotatePoint(p: Pt, w: Double, h: Double, degrees: Int): Pt = when (norm(degrees)) {
        // Example w=400, h=300: (0,0) becomes (300,0), the top-right of the 300×400 result.
        90 -> Pt(h - p.y, p.x)
        180 -> Pt(w - p.x, h - p.y)
        270 -> Pt(p.y, w - p.x)
        else -> p
    }

    /**
     * Kotlin % keeps the sign of the dividend, so -90 only becomes 270 after adding 360.
     */
    private fun norm(d: Int): Int = ((d % 360) + 360) % 360

    // ── View-Transforms (center-fill: Bild füllt das Fenster, Überstand wird beschnitten)

    fun fillCenter(srcW: Double, srcH: Double, viewW: Double, viewH: Double): Transform {
        // The larger ratio covers the view, and negative offsets centre the cropped overflow:
        // 1000×500 into 500×500 gives s=1 and x offset -250.
        val s = max(viewW / srcW, viewH / srcH)
        return Transform(s, (viewW - srcW * s) / 2, (viewH - srcH * s) / 2)
    }

    fun fit(srcW: Double, srcH: Double, viewW: Double, viewH: Double): Transform {
        // The smaller ratio shows the whole image, leaving bars on one axis.
        val s = minOf(viewW / srcW, viewH / srcH)
        return Transform(s, (viewW - srcW * s) / 2, (viewH - srcH * s) / 2)
    }

    /** Analyse-Quad → Ansicht-/Bildschirmkoordinaten des center-fill-Previews. */
    fun analysisToView(
        quad: List<Pt>,
        frameW: Double, frameH: Double,
        viewW: Double, viewH: Double,
    ): List<Pt> {
        val t = fillCenter(frameW, frameH, viewW, viewH)
        // Normalised coordinates are scaled to frame pixels before the view transform.
        return quad.map { t.map(Pt(it.x * frameW, it.y * frameH)) }
    }

    // ── Auflösung / Layout ──────────────────────────────────────────────────

    /** 2er-Potenz-Subsample mit dekodierten Seiten ≥ [maxLong]. ≥1. */
    fun sampleSize(w: Int, h: Int, maxLong: Int): Int {
        val long = max(w, h)
        var s = 1
        // Integer halving stops while the long side is still at least maxLong: 4000 with maxLong
        // 1000 gives 4 (1000 px), not 8.
        while (long / (s * 2) >= maxLong) s *= 2
        return s
    }

    /** Rendergröße in Pixeln bei [dpi], auf [maxPixels] (Gesamtpixel) begrenzt. */
    fun renderSize(wPt: Double, hPt: Double, dpi: Int, maxPixels: Long): Pair<Int, Int> {
        // 72 PostScript points per inch.
        val scale = dpi / 72.0
        var w = wPt * scale
        var h = hPt * scale
        val px = w * h
        if (px > maxPixels) {
            // The square root keeps the aspect ratio while the area meets the limit: 2000×2000
            // with a 1M limit scales by 0.5. toInt truncates, so the limit is not exceeded.
            val f = sqrt(maxPixels / px)
            w *= f; h *= f
        }
        return max(1, w.toInt()) to max(1, h.toInt())
    }

    /**
     * Seitenlayout für ein einzelnes Bild. Alles in PostScript-Punkten.
     * [Paper.FIT] ignoriert [orientation] und liefert eine Seite in Bildgröße
     * ([FIT_LONG_PT] auf der langen Kante) plus [marginPt] Rand ringsum.
     */
    fun pageLayout(
        paper: Paper,
        orientation: PageOrientation,
        marginPt: Double,
        imgW: Int, imgH: Int,
    ): PageLayout {
        val iw = max(1, imgW).toDouble()
        val ih = max(1, imgH).toDouble()
        if (paper == Paper.FIT) {
            // The margin lies outside the scaled image, so the page is 2×margin larger than
            // FIT_LONG_PT.
            val s = FIT_LONG_PT / max(iw, ih)
            val w = iw * s
            val h = ih * s
            return PageLayout(w + 2 * marginPt, h + 2 * marginPt, marginPt, marginPt, w, h)
        }
        val base = minOf(paper.w, paper.h)
        val long = maxOf(paper.w, paper.h)
        val landscape = when (orientation) {
            // Square images stay portrait because only a strictly wider image counts as landscape.
            PageOrientation.AUTO -> iw > ih
            PageOrientation.LANDSCAPE -> true
            PageOrientation.PORTRAIT -> false
        }
        val pageW = if (landscape) long else base
        val pageH = if (landscape) base else long
        // Rand auf ein Viertel der kurzen Kante begrenzen.
        val m = marginPt.coerceIn(0.0, minOf(pageW, pageH) / 4)
        val s = minOf((pageW - 2 * m) / iw, (pageH - 2 * m) / ih)
        val w = iw * s
        val h = ih * s
        // Centring on both axes can make one side's margin larger than m.
        return PageLayout(pageW, pageH, (pageW - w) / 2, (pageH - h) / 2, w, h)
    }
}
