/*
 * Checks ScanGeometry, QuadTracker and PageRanges directly, without Android or OpenCV. Each test
 * feeds in hand-picked numbers and compares the results with values worked out by hand. The four
 * corner fields make one convex quad, which the ordering and convexity checks reuse; the other
 * tests build their own inputs.
 */
package de.zenvozo.pdf.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The scanner's pure rules: geometry, quad ordering and convexity, tracking, page ranges. */
class ScanRulesTest {
    /**
     * The corners tl (10,10), tr (110,20), br (100,150) and bl (0,140) form a convex quad in
     * y-down coordinates. Every shuffled list below must come back in the clockwise order tl, tr,
     * br, bl.
     */
    private val tl = Pt(10.0, 10.0); private val tr = Pt(110.0, 20.0)
    private val br = Pt(100.0, 150.0); private val bl = Pt(0.0, 140.0)

    /**
     * Compares both coordinates within 1e-6, because rotation and view mapping go through
     * floating-point arithmetic.
     */
    private fun assertPt(e: Pt, a: Pt) { assertEquals(e.x, a.x, 1e-6); assertEquals(e.y, a.y, 1e-6) }

    @Test fun quadOrderingAndConvexity() {
        // The shuffles include one with reversed winding, so order() must depend neither on the
        // start corner nor on the direction.
        for (p in listOf(listOf(br, tl, bl, tr), listOf(bl, br, tr, tl), listOf(tr, bl, tl, br))) {
            assertEquals(listOf(tl, tr, br, bl), ScanGeometry.order(p))
        }
        // Reversing fullQuad flips its winding, yet the area of a 1 x 1 quad still comes out as 1,
        // so area() gives a magnitude.
        assertEquals(1.0, ScanGeometry.area(ScanGeometry.fullQuad(1.0, 1.0).reversed()), 1e-9)
        assertTrue(ScanGeometry.isConvex(listOf(tl, tr, br, bl)))
        // Counter-clockwise order also counts as convex.
        assertTrue(ScanGeometry.isConvex(listOf(bl, br, tr, tl)))
        assertFalse(ScanGeometry.isConvex(listOf(tl, tr, Pt(50.0, 40.0), bl)))      // dent
        assertFalse(ScanGeometry.isConvex(listOf(tl, Pt(60.0, 10.0), Pt(110.0, 10.0), bl))) // collinear
        assertFalse(ScanGeometry.isConvex(listOf(tl, tl, br, bl)))                  // repeated
    }

    @Test fun sizesRotationAndViewMapping() {
        // A full 4000 x 3000 quad capped at 2000 keeps its 4:3 shape: both sides are scaled by 0.5
        // to give 2000 x 1500.
        assertEquals(2000 to 1500, ScanGeometry.targetSize(ScanGeometry.fullQuad(4000.0, 3000.0), 2000))
        // A quad collapsed to one point has zero extent, but the size is floored at 1 x 1 rather
        // than 0 x 0.
        assertEquals(1 to 1, ScanGeometry.targetSize(List(4) { Pt(5.0, 5.0) }))
        assertEquals(300 to 400, ScanGeometry.rotatedSize(400, 300, 90))
        // A clockwise quarter turn of a 400 x 300 frame moves its top-left corner to (300, 0), the
        // top-right of the 300 x 400 result. A half turn sends it to the opposite corner, (400,
        // 300).
        assertPt(Pt(300.0, 0.0), ScanGeometry.rotatePoint(Pt(0.0, 0.0), 400.0, 300.0, 90))
        assertPt(Pt(400.0, 300.0), ScanGeometry.rotatePoint(Pt(0.0, 0.0), 400.0, 300.0, 180))
        // -90 must give the same point as 270, so negative angles are brought into range.
        assertPt(ScanGeometry.rotatePoint(Pt(7.0, 9.0), 400.0, 300.0, 270), ScanGeometry.rotatePoint(Pt(7.0, 9.0), 400.0, 300.0, -90))
        // A 4:3 frame filling a square view: cropped left and right.
        val v = ScanGeometry.analysisToView(listOf(Pt(0.0, 0.0), Pt(1.0, 1.0)), 400.0, 300.0, 600.0, 600.0)
        // Normalised points are mapped into the view. The 400 x 300 frame is scaled by 600 / 300 =
        // 2 to fill the height, which makes it 800 wide. Centring leaves 100 off each side, so
        // (0,0) lands at (-100, 0) and (1,1) at (700, 600).
        assertPt(Pt(-100.0, 0.0), v[0]); assertPt(Pt(700.0, 600.0), v[1])
        val t = ScanGeometry.fit(400.0, 300.0, 800.0, 800.0)
        // unmap must exactly invert map for a 400 x 300 image fitted into an 800 x 800 view.
        assertPt(Pt(3.0, 4.0), t.unmap(t.map(Pt(3.0, 4.0))))
        // Reducing 4000 x 3000 to at most 1000 gives a sample size of 4 (4000 / 4 = 1000).
        assertEquals(4, ScanGeometry.sampleSize(4000, 3000, 1000))
        // At 144 dpi an A4 page of 595 x 842 points is twice its point size, 1190 x 1684, because
        // the pixel budget here is unlimited.
        assertEquals(1190 to 1684, ScanGeometry.renderSize(595.0, 842.0, 144, Long.MAX_VALUE))
        // At 72 dpi the page would be 4,000,000 pixels. The budget of 1,000,000 halves both sides,
        // giving 1000 x 1000.
        val (w, h) = ScanGeometry.renderSize(2000.0, 2000.0, 72, 1_000_000)
        assertEquals(1000 to 1000, w to h)
    }

    @Test fun pageLayoutPaperOrientationMargin() {
        // AUTO with a wider 400 x 300 image turns A4 to landscape: 841.89 x 595.276 points.
        val wide = ScanGeometry.pageLayout(Paper.A4, PageOrientation.AUTO, 18.0, 400, 300)
        assertEquals(841.89, wide.pageW, 0.01); assertEquals(595.276, wide.pageH, 0.01)
        // A square image is not "wider", so AUTO stays portrait.
        assertEquals(595.276, ScanGeometry.pageLayout(Paper.A4, PageOrientation.AUTO, 0.0, 300, 300).pageW, 0.01)
        val letter = ScanGeometry.pageLayout(Paper.LETTER, PageOrientation.PORTRAIT, 0.0, 400, 300)
        assertEquals(612.0, letter.pageW, 1e-9); assertEquals(792.0, letter.pageH, 1e-9)
        // Portrait Letter with no margin: the 4:3 image fills the width of 612 and is 612 * 300 /
        // 400 = 459 tall. It is centred vertically at (792 - 459) / 2 = 166.5.
        assertEquals(612.0, letter.w, 1e-9); assertEquals((792.0 - 459.0) / 2, letter.y, 1e-9)
        // LANDSCAPE forces the wide page even for a tall 300 x 400 image.
        assertEquals(792.0, ScanGeometry.pageLayout(Paper.LETTER, PageOrientation.LANDSCAPE, 0.0, 300, 400).pageW, 1e-9)
        // The margin is capped at a quarter of the short side: 612 / 4 = 153.
        val capped = ScanGeometry.pageLayout(Paper.LETTER, PageOrientation.PORTRAIT, 500.0, 100, 100)
        // The requested margin of 500 is cut to 153 on each side, which leaves 612 - 306 = 306 for
        // the square image.
        assertEquals(612.0 - 2 * 153.0, capped.w, 1e-9)
        val fit = ScanGeometry.pageLayout(Paper.FIT, PageOrientation.LANDSCAPE, 18.0, 300, 600)
        // FIT sizes the page to the image: the 1:2 image becomes 841.89 tall and 420.945 wide, and
        // the page adds 18 on each side.
        assertEquals(841.89 + 36, fit.pageH, 1e-9); assertEquals(420.945 + 36, fit.pageW, 1e-6)
        assertEquals(18.0, fit.x, 1e-9)
    }

    @Test fun quadTrackerSmoothsSnapsAndResets() {
        val t = QuadTracker()
        val q = ScanGeometry.fullQuad(0.5, 0.5)
        // Before any quad has been seen, nothing counts as still.
        assertEquals(0L, t.stillMillis(0))
        // The first quad is taken as given, with no blending.
        assertEquals(q, t.update(q, 1000))
        // A small move is blended with alpha 0.35 and, being over stillDistance, restarts the timer.
        val moved = q.map { it + Pt(0.05, 0.0) }
        assertEquals(q[1].x + 0.35 * 0.05, t.update(moved, 1100)!![1].x, 1e-9)
        // The timer restarted at 1100, so at 1500 it reads 400.
        assertEquals(400L, t.stillMillis(1500))
        // Jitter below stillDistance keeps it running; a jump over snapDistance is taken as is.
        t.update(t.current, 1600)
        // The update at 1600 passed the tracker's own current quad, which is a zero move, so the
        // start stays at 1100: 1700 - 1100 = 600.
        assertEquals(600L, t.stillMillis(1700))
        val far = q.map { it + Pt(0.3, 0.3) }
        assertEquals(far, t.update(far, 1800))
        // Six missing detections in a row keep the last quad; the seventh one drops it.
        repeat(6) { assertEquals(far, t.update(null, 1900)) }
        assertNull(t.update(null, 2000))
        // Once the quad is lost, the still time is back to 0.
        assertEquals(0L, t.stillMillis(2100))
    }

    @Test fun pageRangesParse() {
        // Page numbers are 1-based in the text and 0-based in the result.
        assertEquals(setOf(0, 1, 2, 4), PageRanges.parse("1-3, 5", 9))
        // Semicolons and en dashes are also accepted, the repeated 2 is merged, and the result
        // comes back sorted: [0, 1, 3].
        assertEquals(listOf(0, 1, 3), PageRanges.parse("4; 1 – 2,2", 9)!!.toList())
        assertEquals(setOf(0, 1), PageRanges.parse("-2", 9))
        // An open start runs from page 1; an open end, here written with an em dash, runs to the
        // last page, 9.
        assertEquals(setOf(7, 8), PageRanges.parse("8—", 9))
        // Empty, reversed, out-of-range (10 or 0), non-numeric and doubled ranges all give null
        // rather than an empty set.
        for (bad in listOf("", "  ", "3-1", "10", "0", "a", "1-2-3")) assertNull(bad, PageRanges.parse(bad, 9))
        // With zero pages, even page 1 is out of range.
        assertNull(PageRanges.parse("1", 0))
    }
}
