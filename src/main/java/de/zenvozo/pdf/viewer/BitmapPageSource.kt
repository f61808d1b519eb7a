/*
 * Serves a fixed list of bitmaps as pages; every lookup returns the stored bitmap whatever width
 * is asked.
 */
package de.zenvozo.pdf.viewer

import android.graphics.Bitmap

/** Fixed, prerendered bitmaps: nothing to re-render. */
class BitmapPageSource(private val pages: List<Bitmap>) : PageSource {
    override val pageCount = pages.size
    /**
     * Width is fixed at 595 and height keeps the bitmap's aspect, so a 1000x2000 bitmap gives
     * 595x1190.
     */
    override val sizes = pages.map { PageSize(595f, it.height * 595f / it.width) }
    override fun cached(page: Int, widthPx: Int) = pages.getOrNull(page)
    override fun anyCached(page: Int) = pages.getOrNull(page)
    override suspend fun render(page: Int, widthPx: Int) = pages.getOrNull(page)
    /**
     * Always null, so callers keep drawing the whole-page bitmap.
     */
    override suspend fun renderTile(page: Int, pageWidthPx: Int, left: Int, top: Int, right: Int, bottom: Int): Bitmap? = null
}
