// Stand-in for android.graphics.pdf.PdfRenderer and its Page (the platform draws with the pdfium
// natives, which Robolectric does not have): Robolectric shadows that load the file with PdfBox-Android
// and hand the drawing on to its own renderer (com.tom_roush.pdfbox.rendering.PDFRenderer).
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package de.zenvozo.pdf.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    internal lateinit var doc: PDDocument
    internal val drawer by lazy { PDFRenderer(doc) }
    // Like the platform: one page open at a time.
    internal var openIndex = -1

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // Read without closing the stream: the descriptor stays owned by the caller until close().
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        doc = try { PDDocument.load(bytes) } catch (e: InvalidPasswordException) {
            // The platform refuses documents that need a password with a SecurityException.
            throw SecurityException("password required or incorrect password", e)
        }
    }

    @Implementation
    fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        check(openIndex < 0) { "Current page not closed" }
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        openIndex = index
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() {
        doc.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    // The page as displayed: CropBox in points, turned by /Rotate.
    private fun size(): Pair<Float, Float> {
        val page = owner.doc.getPage(index)
        val w = page.cropBox.width; val h = page.cropBox.height
        return if (page.rotation % 180 != 0) h to w else w to h
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = Math.round(size().first)

    @Implementation
    fun getHeight(): Int = Math.round(size().second)

    /** Draws over [destination]; without [transform] the page is stretched over the whole bitmap. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        require(renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY || renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            "Unsupported render mode"
        }
        val (w, h) = size()
        val canvas = Canvas(destination)
        destClip?.let { canvas.clipRect(it) }
        canvas.concat(transform ?: Matrix().apply { setScale(destination.width / w, destination.height / h) })
        // PdfBox first fills the page with the paint's colour; transparent keeps what the bitmap holds,
        // as the platform renderer draws over it.
        owner.drawer.renderPageToGraphics(index, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }, canvas, 1f)
    }

    @Implementation
    fun close() {
        owner.openIndex = -1
    }
}
