// Stand-in for org.opencv.android.Utils (Android-only: its natives use libjnigraphics, which the
// desktop OpenCV library lacks). Converts between android.graphics.Bitmap and Mat through the
// bitmap's ARGB pixels, giving the same RGBA layout as the Android implementation.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    /** [bmp] (ARGB_8888) into [mat] as CV_8UC4 RGBA. */
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val bytes = ByteArray(px.size * 4)
        for (i in px.indices) {
            val c = px[i]
            bytes[4 * i] = (c shr 16).toByte()
            bytes[4 * i + 1] = (c shr 8).toByte()
            bytes[4 * i + 2] = c.toByte()
            bytes[4 * i + 3] = (c ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** A CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) [mat] into [bmp] of the same size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        require(mat.cols() == bmp.width && mat.rows() == bmp.height) { "Mat and Bitmap sizes differ" }
        val rgba = Mat()
        try {
            when (mat.channels()) {
                1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
                3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
                4 -> mat.copyTo(rgba)
                else -> throw IllegalArgumentException("unsupported Mat type ${CvType.typeToString(mat.type())}")
            }
            val bytes = ByteArray((rgba.total() * 4).toInt())
            rgba.get(0, 0, bytes)
            val px = IntArray(bytes.size / 4) { i ->
                ((bytes[4 * i + 3].toInt() and 0xff) shl 24) or ((bytes[4 * i].toInt() and 0xff) shl 16) or
                    ((bytes[4 * i + 1].toInt() and 0xff) shl 8) or (bytes[4 * i + 2].toInt() and 0xff)
            }
            bmp.setPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        } finally {
            rgba.release()
        }
    }
}
