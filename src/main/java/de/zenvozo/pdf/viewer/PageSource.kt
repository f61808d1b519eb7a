package de.zenvozo.pdf.viewer

import android.graphics.Bitmap

/**
 * What the viewer displays: page count, page sizes and rendered page bitmaps.
 */
interface PageSource {
    /**
     * Pages are indexed from 0; BitmapPageSource returns null for any page outside that range.
     */
    val pageCount: Int
    /**
     * One size per page; BitmapPageSource derives each from its bitmap's aspect ratio.
     */
    val sizes: List<PageSize>
    /** Cached bitmap if rendered already (sync), else null. */
    fun cached(page: Int, widthPx: Int): Bitmap?
    /** A cached bitmap of ANY size for [page] (draw-placeholder-from-neighbour). */
    fun anyCached(page: Int): Bitmap?
    suspend fun render(page: Int, widthPx: Int): Bitmap?
    /** Render only a VIEWPORT TILE of [page] at the VISIBLE pixel region ([left],[top])-
     *  ([right],[bottom]) within a page of [pageWidthPx] — rendering ONLY those pixels instead of
     *  the whole page. Null when the source can't render a tile cheaply (the caller keeps the
     *  whole-page bitmap). */
    suspend fun renderTile(page: Int, pageWidthPx: Int, left: Int, top: Int, right: Int, bottom: Int): Bitmap?
}
