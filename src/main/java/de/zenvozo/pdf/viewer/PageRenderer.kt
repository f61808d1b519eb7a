package de.zenvozo.pdf.viewer

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pages of a local PDF through the platform [PdfRenderer]: sizes in PDF points, whole-page
 * bitmaps kept in a byte-bounded cache, and viewport tiles for deep zoom.
 */
class PageRenderer(context: Context, file: File) : PageSource {
    private val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val pdf = try { PdfRenderer(pfd) } catch (t: Throwable) { pfd.close(); throw t }
    private var closed = false

    // An eighth of the app's heap class holds rendered pages; the newest bitmap per page wins.
    private val cache = object : LruCache<Int, Bitmap>(
        (context.getSystemService(ActivityManager::class.java)?.memoryClass ?: 64) * 1024 * 1024 / 8,
    ) {
        override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
    }

    override val pageCount: Int = pdf.pageCount

    // PdfRenderer allows one open page at a time, so the sizes are read page by page up front.
    override val sizes: List<PageSize> = List(pageCount) { i ->
        pdf.openPage(i).use { PageSize(it.width.toFloat(), it.height.toFloat()) }
    }

    override fun cached(page: Int, widthPx: Int): Bitmap? = cache.get(page)?.takeIf { it.width == widthPx }

    override fun anyCached(page: Int): Bitmap? = cache.get(page)

    override suspend fun render(page: Int, widthPx: Int): Bitmap? {
        cached(page, widthPx)?.let { return it }
        val size = sizes.getOrNull(page) ?: return null
        val h = (widthPx * size.h / size.w).roundToInt().coerceAtLeast(1)
        return draw(page, widthPx, h, null)?.also { cache.put(page, it) }
    }

    override suspend fun renderTile(page: Int, pageWidthPx: Int, left: Int, top: Int, right: Int, bottom: Int): Bitmap? {
        val size = sizes.getOrNull(page) ?: return null
        if (right <= left || bottom <= top) return null
        // Page points to page pixels, then shifted so the tile's corner lands at the bitmap origin.
        val s = pageWidthPx / size.w
        val m = Matrix().apply { setScale(s, s); postTranslate(-left.toFloat(), -top.toFloat()) }
        return draw(page, right - left, bottom - top, m)
    }

    private suspend fun draw(page: Int, w: Int, h: Int, m: Matrix?): Bitmap? = withContext(Dispatchers.IO) {
        synchronized(this@PageRenderer) {
            // A render that was queued behind close() finds nothing left to draw with.
            if (closed) return@withContext null
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.WHITE) // transparent page areas show as paper, not black
            pdf.openPage(page).use { it.render(bmp, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
            bmp
        }
    }

    /** Releases the renderer and its file; later renders return null. */
    fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            cache.evictAll()
            runCatching { pdf.close() }
            runCatching { pfd.close() }
        }
    }
}
