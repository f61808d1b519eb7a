package de.zenvozo.pdf.scan

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** CvScan's filter modes on real OpenCV (JVM natives through the OpenCVLoader/Utils stand-ins). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CvScanTest {
    /** A bluish page lit unevenly (darker to the right) with a dark bar of "text". */
    private fun page(): Bitmap {
        val px = IntArray(400 * 300) { i ->
            val x = i % 400; val y = i / 400; val v = 220 - x / 5
            if (y in 147..153 && x in 50..350) Color.rgb(30, 30, 40) else Color.rgb(v - 20, v - 10, v)
        }
        return Bitmap.createBitmap(px, 400, 300, Bitmap.Config.ARGB_8888)
    }

    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    @Test fun filterModes() {
        assertTrue(CvScan.ready)
        val src = page()
        val original = CvScan.filter(src, ScanFilter.ORIGINAL)
        assertTrue(original !== src && original.pixels().contentEquals(src.pixels()))
        CvScan.filter(src, ScanFilter.GRAY).pixels().forEach { assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) }
        val bw = CvScan.filter(src, ScanFilter.BW)
        assertTrue(bw.pixels().all { Color.red(it) == 0 || Color.red(it) == 255 })
        assertEquals(0, Color.red(bw.getPixel(200, 150)))
        assertEquals(255, Color.red(bw.getPixel(200, 50)))
        // Enhance evens out the lighting: both ends of the page come out near paper white.
        val e = CvScan.filter(src, ScanFilter.ENHANCE)
        assertTrue(Color.blue(e.getPixel(10, 50)) > 230 && Color.blue(e.getPixel(390, 50)) > 230)
        assertTrue(Color.blue(e.getPixel(200, 150)) < 100)
        assertEquals(ScanFilter.ENHANCE, ScanFilter.valid("sepia"))
    }
}
