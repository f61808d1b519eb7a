/*
 * Finds a document outline in images, flattens it with a perspective warp and applies output
 * filters, all with OpenCV. Detection works on a grayscale Mat. Blurring, Canny edges and dilation
 * feed a contour search, each contour is reduced to a convex four-corner candidate, and the
 * largest candidate is kept. detectInBitmap shrinks a bitmap before detection and scales the
 * corners back, while FrameConverter reuses buffers to turn live frames into a small grayscale Mat
 * for the same detector. The corners then drive warp, and filter produces the final look; only
 * detectInBitmap and filter check ready.
 */
package de.zenvozo.pdf.scan

import android.graphics.Bitmap

import java.nio.ByteBuffer

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** OpenCV-Wrapper: Randerkennung, perspektivische Entzerrung, Filter-Pipeline. */
object CvScan {

    /**
     * Loads the native library once, on first access; an exception or a false result leaves it
     * false for the rest of the process.
     */
    val ready: Boolean by lazy { runCatching { OpenCVLoader.initLocal() }.getOrDefault(false) }

    /**
     * Example: on a 640×480 working image a quad must cover at least 0.15 × 307200 = 46080 px² to
     * count.
     */
    private const val MIN_AREA = 0.15 // Mindestanteil der Bildfläche

    /**
     * Sucht das größte viereckige Dokument. Erwartet ein einkanaliges (grayscale)
     * MAT; liefert die vier Ecken in dessen Koordinaten oder null.
     * Aufrufer GEHÖRT das [gray] Mat (nicht freigeben).
     */
    fun detectQuadGray(gray: Mat): List<Pt>? {
        val w = gray.cols(); val h = gray.rows()
        // Images under 16 px on either side return null before any processing.
        if (w < 16 || h < 16) return null
        val blur = Mat(); val edges = Mat(); val hierarchy = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        val contours = ArrayList<MatOfPoint>()
        var best: List<Pt>? = null; var bestArea = 0.0
        try {
            Imgproc.GaussianBlur(gray, blur, Size(5.0, 5.0), 0.0)
            Imgproc.Canny(blur, edges, 50.0, 150.0)
            // Dilating the Canny output bridges small gaps, so a page border becomes one closed
            // contour instead of several fragments.
            Imgproc.dilate(edges, edges, kernel) // Konturen schließen

            // RETR_LIST returns every contour without nesting, so inner outlines compete with
            // outer ones purely on area.
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
            val minArea = MIN_AREA * w * h
            for (c in contours) {
                val q = quadOf(c, minArea) ?: continue
                // Only a strictly larger area replaces the current best, so on a tie the earlier
                // contour wins; with no candidate the result stays null.
                val a = ScanGeometry.area(q); if (a > bestArea) { bestArea = a; best = q }
            }
        } finally {
            blur.release(); edges.release(); hierarchy.release(); kernel.release()
            // The contours are native Mats too and are released here; the caller's gray Mat is
            // left untouched.
            contours.forEach { it.release() }
        }
        return best
    }

    /** Robuste Viereck-Ableitung: konvexe Hülle → stabilere polyDP-Annäherung (auch mit Markern). */
    private fun quadOf(c: MatOfPoint, minArea: Double): List<Pt>? {
        val arr = c.toArray()
        if (arr.size < 4) return null
        val hull = MatOfInt()
        // convexHull yields indices into the contour, which are mapped back to points of arr.
        val hullPts = try {
            Imgproc.convexHull(c, hull)
            hull.toArray().map { arr[it] }.toTypedArray()
        } finally { hull.release() }
        if (hullPts.size < 4) return null
        val hm = MatOfPoint2f(*hullPts)
        // The hull's area is at least the contour's, so a hull below minArea rules out every fit
        // below and skips the polygon approximations.
        try { if (Imgproc.contourArea(hm) < minArea) return null } finally { hm.release() }

        // 1) exakte Kontur bei 2 % (sauberste Vier-Ecken-Erkennung bei freiem Hintergrund)
        val orig = approx4(arr, 0.02)
        // The raw contour is tried first; only if its four-corner fit fails size or convexity is
        // the hull approximated, at 2 % and then at a looser 3.5 % of the perimeter.
        if (orig != null && ok(orig, minArea)) return orig

        // 2) konvexe Hülle ist robust gegen Marker/Schatten an den Ecken
        for (eps in doubleArrayOf(0.02, 0.035)) {
            val q = approx4(hullPts, eps)
            if (q != null && ok(q, minArea)) return q
        }
        return null
    }

    /**
     * A candidate must both reach minArea and be convex, so dented or self-crossing four-point
     * shapes are rejected.
     */
    private fun ok(q: List<Pt>, minArea: Double) =
        ScanGeometry.area(q) >= minArea && ScanGeometry.isConvex(q)

    private fun approx4(points: Array<Point>, eps: Double): List<Pt>? {
        val src = MatOfPoint2f(*points)
        val dst = MatOfPoint2f()
        try {
            // The tolerance scales with the closed perimeter: a 2000 px outline at eps 0.02 may
            // deviate by 40 px, at 0.035 by 70 px.
            Imgproc.approxPolyDP(src, dst, eps * Imgproc.arcLength(src, true), true)
            // Any fit with other than exactly four vertices returns null, so quadOf moves on to
            // its next attempt.
            if (dst.total() != 4L) return null
            return ScanGeometry.order(dst.toArray().map { Pt(it.x, it.y) })
        } finally { src.release(); dst.release() }
    }

    /** Erkennung auf Bitmap (verkleinert, liefert Originalkoordinaten). */
    fun detectInBitmap(b: Bitmap, workLong: Int = 900): List<Pt>? {
        if (!ready) return null
        val small = BitmapIo.scaled(b, workLong)
        val rgba = Mat(); val gray = Mat()
        return try {
            Utils.bitmapToMat(small, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            // Example: a 3600 px wide bitmap worked at 900 px gives sx = 4, so a corner at (100,
            // 50) becomes (400, 200).
            val sx = b.width.toDouble() / small.width
            detectQuadGray(gray)?.map { Pt(it.x * sx, it.y * sx) }
        } finally { rgba.release(); gray.release(); if (small !== b) small.recycle() }
    }

    /** Perspektivische Entzerrung auf ein achsenparalleles Rechteck begrenzter Länge. */
    fun warp(src: Bitmap, quad: List<Pt>, maxLong: Int): Bitmap {
        val (dw, dh) = ScanGeometry.targetSize(quad, maxLong)
        val srcMat = Mat(); val dstMat = Mat()
        val srcPts = MatOfPoint2f(*quad.map { Point(it.x, it.y) }.toTypedArray())
        // The quad's corners map in turn to the output's top-left, top-right, bottom-right and
        // bottom-left, so quad must arrive in that order.
        val dstPts = MatOfPoint2f(
            Point(0.0, 0.0), Point(dw.toDouble(), 0.0),
            Point(dw.toDouble(), dh.toDouble()), Point(0.0, dh.toDouble()),
        )
        // m is created inside try, so it stays nullable and is released only if
        // getPerspectiveTransform got that far.
        var m: Mat? = null
        return try {
            Utils.bitmapToMat(src, srcMat)
            m = Imgproc.getPerspectiveTransform(srcPts, dstPts)
            Imgproc.warpPerspective(srcMat, dstMat, m, Size(dw.toDouble(), dh.toDouble()), Imgproc.INTER_LINEAR)
            val out = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(dstMat, out); out
        } finally { srcMat.release(); dstMat.release(); srcPts.release(); dstPts.release(); m?.release() }
    }

    /** Filter-Pipeline: original | enhance (Beleuchtung normalisieren + Schärfen) | gray | bw. */
    fun filter(src: Bitmap, filter: String): Bitmap {
        // Even this path returns a new immutable ARGB_8888 copy, so the caller owns a bitmap
        // separate from src; without OpenCV every filter ends here.
        if (filter == ScanFilter.ORIGINAL || !ready) return src.copy(Bitmap.Config.ARGB_8888, false)
        val rgba = Mat(); val out = Mat()
        return try {
            Utils.bitmapToMat(src, rgba)
            when (filter) {
                ScanFilter.GRAY -> {
                    val g = Mat(); Imgproc.cvtColor(rgba, g, Imgproc.COLOR_RGBA2GRAY)
                    Imgproc.cvtColor(g, out, Imgproc.COLOR_GRAY2RGBA); g.release()
                }
                ScanFilter.BW -> {
                    val g = Mat(); val bw = Mat()
                    Imgproc.cvtColor(rgba, g, Imgproc.COLOR_RGBA2GRAY)
                    // Block size is a 40th of the shorter side, at least 15 and made odd as
                    // adaptiveThreshold needs: 1200 px gives 30, then 31; 400 px gives 10, then
                    // 15. A pixel turns black only if it is not above its Gaussian local mean
                    // minus 12.
                    var bs = minOf(g.cols(), g.rows()) / 40; if (bs < 15) bs = 15; if (bs % 2 == 0) bs++
                    Imgproc.adaptiveThreshold(g, bw, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                        Imgproc.THRESH_BINARY, bs, 12.0)
                    Imgproc.cvtColor(bw, out, Imgproc.COLOR_GRAY2RGBA); g.release(); bw.release()
                }
                else -> enhance(rgba, out)   // "enhance" und unbekannte Werte
            }
            // Every branch converts back to four channels so matToBitmap can fill an ARGB_8888
            // bitmap of src's size.
            val res = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(out, res); res
        } finally { rgba.release(); out.release() }
    }

    /**
     * Scanner-Look: großräumige Hintergrund-Schätzung via heftiger Morphologie-Schließung
     * (Lichtmuster/Schatten-Pfütze entfernen), ungleichmäßige Beleuchtung per Division
     * ausgleichen → sauberes Weiß, dann dezenter Unsharp-Mask für schärfere Schrift.
     */
    private fun enhance(rgba: Mat, out: Mat) {
        val color = Mat(); val bg = Mat(); val bgFull = Mat(); val norm = Mat()
        val blur = Mat(); val sharp = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(9.0, 9.0))
        try {
            // The quarter-size dimensions are clamped to at least 1, so images under 4 px still
            // resize.
            Imgproc.cvtColor(rgba, color, Imgproc.COLOR_RGBA2RGB)

            // Hintergrund = großer Schließungs-Operator, auf ¼ Größe berechnet (schnell)
            Imgproc.resize(color, bg, Size(maxOf(1, color.cols() / 4).toDouble(), maxOf(1, color.rows() / 4).toDouble()),
                0.0, 0.0, Imgproc.INTER_AREA)
            // A 9×9 closing at quarter scale acts like a kernel of about 36 px at full size,
            // filling dark strokes with surrounding paper tone so bg approximates the lighting
            // alone.
            Imgproc.morphologyEx(bg, bg, Imgproc.MORPH_CLOSE, kernel)
            Imgproc.GaussianBlur(bg, bg, Size(0.0, 0.0), 3.0)
            // bgFull must match color pixel for pixel for the division, which computes color × 245
            // / bg; a pixel equal to its background becomes 245, and darker ink stays
            // proportionally darker.
            Imgproc.resize(bg, bgFull, color.size(), 0.0, 0.0, Imgproc.INTER_LINEAR)

            // Division kanalweise: aufgehellter Hintergrund → Papier-Weiß
            Core.divide(color, bgFull, norm, 245.0)

            // Unsharp-Mask
            Imgproc.GaussianBlur(norm, blur, Size(0.0, 0.0), 1.6)
            // 1.5 × norm − 0.5 × blur amplifies detail against the 1.6 σ blur; example: norm 100
            // with blur 140 gives 150 − 70 = 80, and results saturate to 0..255.
            Core.addWeighted(norm, 1.5, blur, -0.5, 0.0, sharp)
            sharp.convertTo(sharp, CvType.CV_8UC3)

            Imgproc.cvtColor(sharp, out, Imgproc.COLOR_RGB2RGBA)
        } finally {
            color.release(); bg.release(); bgFull.release(); norm.release()
            blur.release(); sharp.release(); kernel.release()
        }
    }

    /** Schneller Graustufen-Umsetzer für die Live-Kamerabilder (wiederverwendete Puffer). */
    class FrameConverter(private val workLong: Int = 640) {
        private var rgba: Mat? = null
        private var gray: Mat? = null
        private var small: Mat? = null
        /**
         * Reallocated only when the frame size changes, so frames of one size reuse the same
         * array.
         */
        private var bytes = ByteArray(0)
        var scale = 1.0          // Vollbild / Arbeitsbild (für Rückskalierung der Ecken)
            private set

        fun gray(buffer: ByteBuffer, width: Int, height: Int, rowStride: Int): Mat {
            if (bytes.size != width * 4 * height) bytes = ByteArray(width * 4 * height)
            buffer.rewind()
            // Tightly packed rows are copied in one read; otherwise each row starts at y ×
            // rowStride and only width × 4 bytes are taken, dropping row padding.
            if (rowStride == width * 4) {
                buffer.get(bytes, 0, width * 4 * height)
            } else {
                for (y in 0 until height) {
                    buffer.position(y * rowStride)
                    buffer.get(bytes, y * width * 4, width * 4)
                }
            }
            var r = rgba
            if (r == null || r.cols() != width || r.rows() != height) {
                // The RGBA Mat is recreated only when the frame dimensions change.
                r?.release(); r = Mat(height, width, CvType.CV_8UC4); rgba = r
            }
            r.put(0, 0, bytes)
            val g = gray ?: Mat().also { gray = it }
            Imgproc.cvtColor(r, g, Imgproc.COLOR_RGBA2GRAY)

            val long = maxOf(width, height)
            // The returned Mat belongs to the converter and is overwritten by the next call, so
            // callers must finish with it first and not release it.
            if (long <= workLong) { scale = 1.0; return g }
            // Example: a 1920×1080 frame with workLong 640 gives f = 1/3, a 640×360 working image
            // and scale 3.
            val f = workLong.toDouble() / long
            val s = small ?: Mat().also { small = it }
            Imgproc.resize(g, s, Size(width * f, height * f), 0.0, 0.0, Imgproc.INTER_AREA)
            scale = 1.0 / f
            return s
        }

        /**
         * Frees the native Mats; a later gray() call recreates them, while the byte array is kept.
         */
        fun release() {
            rgba?.release(); gray?.release(); small?.release()
            rgba = null; gray = null; small = null
        }
    }
}
