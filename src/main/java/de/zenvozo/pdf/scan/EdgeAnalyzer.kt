/*
 * Runs document detection on each camera analysis frame and publishes smoothed corners. Each frame
 * becomes grayscale, is searched for a quad, mapped into display orientation as fractions of its
 * size, then passed to QuadTracker.
 */
package de.zenvozo.pdf.scan

import android.os.SystemClock

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import kotlinx.coroutines.flow.MutableStateFlow

/** Live-Kontur: erkennt das Blatt fortlaufend und glättet die Ecken. */
class EdgeAnalyzer(private val out: MutableStateFlow<LiveQuad?>) : ImageAnalysis.Analyzer {
    private var converter: CvScan.FrameConverter? = null
    private val tracker = QuadTracker()

    override fun analyze(image: ImageProxy) {
        try {
            if (CvScan.ready) {
                val conv = converter ?: CvScan.FrameConverter().also { converter = it }
                val w = image.width
                val h = image.height
                val plane = image.planes[0]
                val gray = conv.gray(plane.buffer, w, h, plane.rowStride)
                val q = CvScan.detectQuadGray(gray)
                val rot = image.imageInfo.rotationDegrees
                val (vw, vh) = ScanGeometry.rotatedSize(w, h, rot)
                // Corners are scaled to full-frame pixels, rotated by the frame's rotation and
                // divided by the rotated size, giving 0..1 coordinates.
                val norm = q?.map { p ->
                    val r = ScanGeometry.rotatePoint(p * conv.scale, w.toDouble(), h.toDouble(), rot)
                    Pt(r.x / vw, r.y / vh)
                }
                val now = SystemClock.uptimeMillis()
                val smoothed = tracker.update(norm, now)
                out.value = smoothed?.let { LiveQuad(it, vw, vh, tracker.stillMillis(now)) }
            }
        } catch (_: Throwable) {
        } finally {
            // Closing the frame in finally lets CameraX deliver the next one.
            image.close()
        }
    }

    fun release() {
        converter?.release()
        converter = null
    }
}
