/*
 * Writes the same two JPEG pages, one 300 by 200 and one 200 by 300, through ImagePdfWriter with a
 * given paper, orientation and margin. It then reloads the PDF and compares each page's media box,
 * rounded to hundredths of a point. A progress list, when given, records the callback's (done,
 * total) pairs.
 */
package de.zenvozo.pdf.images

import android.graphics.Bitmap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.scan.BitmapIo
import de.zenvozo.pdf.scan.ImagePdfWriter
import de.zenvozo.pdf.scan.JpegPage
import de.zenvozo.pdf.scan.Margin
import de.zenvozo.pdf.scan.PageOrientation
import de.zenvozo.pdf.scan.Paper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** ImagePdfWriter: one page per image, page boxes from paper / orientation / margin, progress. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePdfWriterTest {
    private fun jpeg(w: Int, h: Int) = JpegPage(BitmapIo.jpegBytes(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 80), w, h)

    private fun boxes(paper: Paper, orientation: PageOrientation, margin: Double, progress: MutableList<Pair<Int, Int>>? = null): List<Pair<Double, Double>> {
        val pages = listOf(jpeg(300, 200), jpeg(200, 300))
        val out = File.createTempFile("writer", ".pdf")
        // The page lambda serves the JPEG page for each index.
        runBlocking { ImagePdfWriter.write(out, 2, paper, orientation, margin, { pages[it] }) { d, t -> progress?.add(d to t) } }
        // Rounding to hundredths turns A4's 841.8898 into 841.89.
        return PDDocument.load(out).use { d -> d.pages.map { Math.round(it.mediaBox.width * 100) / 100.0 to Math.round(it.mediaBox.height * 100) / 100.0 } }.also { out.delete() }
    }

    @Test fun pageSizeOrientationAndMargin() {
        val progress = mutableListOf<Pair<Int, Int>>()
        // AUTO follows each image: the wide one gets landscape A4, the tall one portrait.
        assertEquals(listOf(841.89 to 595.28, 595.28 to 841.89), boxes(Paper.A4, PageOrientation.AUTO, Margin.SMALL.pt, progress))
        // Two pages report three steps out of a total of three.
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), progress)
        // A fixed paper and orientation give both images the same Letter portrait page.
        assertEquals(listOf(612.0 to 792.0, 612.0 to 792.0), boxes(Paper.LETTER, PageOrientation.PORTRAIT, 0.0))
        // FIT: the long side is 841.89 pt plus the margin on both sides.
        val fit = boxes(Paper.FIT, PageOrientation.PORTRAIT, Margin.LARGE.pt)
        assertEquals(841.89 + 84, fit[0].first, 0.02)
        // The first image is 3:2, so its short side is 841.89 times 2/3, that is 561.26, and LARGE
        // adds 42 pt on each side.
        assertEquals(561.26 + 84, fit[0].second, 0.02)
        assertEquals(841.89 + 84, fit[1].second, 0.02)
    }
}
