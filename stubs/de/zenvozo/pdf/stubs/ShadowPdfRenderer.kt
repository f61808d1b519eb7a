// Stand-in for android.graphics.pdf.PdfRenderer and its Page (the platform draws with the pdfium
// natives, which Robolectric does not have): Robolectric shadows that load the file with PdfBox-Android
// and hand the drawing on to its own renderer (com.tom_roush.pdfbox.rendering.PDFRenderer), with images drawn
// with their own alpha and in their own colours (see StandInRenderer).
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
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.rendering.PageDrawer
import com.tom_roush.pdfbox.rendering.PageDrawerParameters
import java.io.FileInputStream
import java.nio.ByteBuffer
import kotlin.math.roundToInt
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
    internal val drawer by lazy { StandInRenderer(doc) }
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

/**
 * PdfBox-Android's renderer, mended for this host in two places of its image path:
 * - it draws each image with the page's paint as the last fill left it: before any fill that is the
 *   transparent paint the page was started with, so the image came out invisible. Images get the
 *   alpha of the graphics state's non-stroking constant, as the platform draws them.
 * - it hands the samples of images it decodes itself (all but JPEG) to Bitmap.copyPixelsFromBuffer
 *   in Android's RGBA byte order; Robolectric's native bitmaps hold BGRA, which swaps red and blue.
 */
internal class StandInRenderer(doc: PDDocument) : PDFRenderer(doc) {
    override fun createPageDrawer(parameters: PageDrawerParameters): PageDrawer = object : PageDrawer(parameters) {
        private lateinit var paint: Paint

        override fun drawPage(p: Paint, c: Canvas, pageSize: PDRectangle) {
            paint = p
            super.drawPage(p, c, pageSize)
        }

        override fun drawImage(pdImage: PDImage) {
            paint.alpha = (graphicsState.nonStrokeAlphaConstant * 255).roundToInt()
            // JPEG goes through BitmapFactory, which keeps the channels right.
            if (!hostSwapsBuffers || pdImage.suffix == "jpg") return super.drawImage(pdImage)
            super.drawImage(object : PDImage by pdImage {
                override fun getImage(): Bitmap = swapRedBlue(pdImage.image)
                override fun getImage(region: Rect?, subsampling: Int): Bitmap = swapRedBlue(pdImage.getImage(region, subsampling))
            })
        }
    }

    private companion object {
        /** True where a buffer's RGBA bytes come back as another colour than they name. */
        val hostSwapsBuffers: Boolean by lazy {
            val probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            probe.copyPixelsFromBuffer(ByteBuffer.wrap(byteArrayOf(-1, 0, 0, -1)))
            probe.getPixel(0, 0) != Color.RED
        }

        fun swapRedBlue(src: Bitmap): Bitmap {
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            for (i in px.indices) {
                val c = px[i]
                px[i] = (c and 0xff00ff00.toInt()) or ((c shr 16) and 0xff) or ((c and 0xff) shl 16)
            }
            return Bitmap.createBitmap(px, src.width, src.height, Bitmap.Config.ARGB_8888)
        }
    }
}
