/*
 * Builds a PDF from count scanned pages by fetching each page's JPEG through the suspend callback,
 * one at a time. Each image is placed with ScanGeometry.pageLayout, the document is saved to out,
 * and progress reports the save as one extra step.
 */
package de.zenvozo.pdf.scan

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.File
import kotlinx.coroutines.yield

/** Schreibt Seiten als JPEG in ein PDF. Seiten werden einzeln nachgeladen, sodass nur eine im RAM ist. */
object ImagePdfWriter {
    suspend fun write(
        out: File,
        count: Int,
        paper: Paper,
        orientation: PageOrientation,
        marginPt: Double,
        page: suspend (Int) -> JpegPage,
        progress: (Int, Int) -> Unit,
    ) {
        // parentFile is null for a bare file name, so the name is first resolved against the
        // working directory.
        val tmp = out.parentFile ?: out.absoluteFile.parentFile
        // Up to 24 MiB stays in RAM and the rest spills to temp files beside the output.
        val memory = MemoryUsageSetting.setupMixed(24L * 1024 * 1024).setTempDir(tmp)
        PDDocument(memory).use { doc ->
            for (i in 0 until count) {
                // Suspending here lets cancellation stop the loop between pages.
                yield()
                val p = page(i)
                val img = JPEGFactory.createFromByteArray(doc, p.bytes)
                val l = ScanGeometry.pageLayout(paper, orientation, marginPt, p.width, p.height)
                val pdPage = PDPage(PDRectangle(l.pageW.toFloat(), l.pageH.toFloat()))
                doc.addPage(pdPage)
                PDPageContentStream(doc, pdPage).use {
                    it.drawImage(img, l.x.toFloat(), l.y.toFloat(), l.w.toFloat(), l.h.toFloat())
                }
                // With count 3 this reports 1/4, 2/4 and 3/4, and then 4/4 after saving.
                progress(i + 1, count + 1)
            }
            yield()
            doc.save(out)
            progress(count + 1, count + 1)
        }
    }
}
