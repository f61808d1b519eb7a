package de.zenvozo.pdf.edit

import android.graphics.Bitmap

/**
 * Puts [bmp] into the [ImageBank] and adds it, selected, as an image of [kind] in the middle of
 * the current page, [w] page widths wide. [aspect] is the page's width / height, so the image
 * keeps its own proportions on the page.
 */
internal fun placeBitmap(state: EditorState, bmp: Bitmap, kind: ImageKind, aspect: Float, w: Float = 0.35f) {
    val key = ImageBank.put(bmp)
    val h = w * bmp.height / bmp.width * aspect
    val u = (1f - w) / 2f
    val v = (1f - h) / 2f
    state.add(ImageItem(newId(), state.page, RectN(u, v, u + w, v + h), key, kind), select = true)
    state.tool = Tool.Select
}

/** Adds a text stamp (label, optional date line) in the stamp colour, selected, mid-page. */
internal fun placeStamp(state: EditorState, label: String, date: String, color: Int, aspect: Float) {
    val w = 0.34f
    // Frame height as a share of its width: taller when a date line sits under the label.
    val h = w * (if (date.isEmpty()) 0.26f else 0.38f) * aspect
    val u = (1f - w) / 2f
    val v = (1f - h) / 2f
    state.add(StampItem(newId(), state.page, RectN(u, v, u + w, v + h), label, date, color), select = true)
    state.tool = Tool.Select
}

/**
 * Places the company logo [rel] page widths wide at [pos], on the current page or on every page,
 * as one undo step. [aspectOf] gives a page's width / height; the margin is 5% of the width.
 */
internal fun placeLogo(
    state: EditorState, bmp: Bitmap, pos: LogoPos, rel: Float, opacity: Float, allPages: Boolean,
    aspectOf: (Int) -> Float,
) {
    val key = ImageBank.put(bmp)
    val pages = if (allPages) (0 until state.pageCount).toList() else listOf(state.page)
    state.beginChange()
    for (p in pages) {
        val aspect = aspectOf(p)
        val m = 0.05f
        val mv = m * aspect
        val h = rel * bmp.height / bmp.width * aspect
        val (u, v) = when (pos) {
            LogoPos.TopLeft -> m to mv
            LogoPos.TopRight -> (1f - m - rel) to mv
            LogoPos.BottomCenter -> (1f - rel) / 2f to (1f - mv - h)
            LogoPos.Watermark -> (1f - rel) / 2f to (1f - h) / 2f
        }
        state.items.add(ImageItem(newId(), p, RectN(u, v, u + rel, v + h), key, ImageKind.Logo, opacity = opacity))
    }
}

/**
 * The page colour around [r] in the rendered page [bmp]: the most common colour on the
 * rectangle's border, so a cover matches a tinted background. White without a bitmap.
 */
internal fun sampleBackground(bmp: Bitmap?, r: RectN): Int {
    if (bmp == null) return 0xFFFFFFFF.toInt()
    val counts = HashMap<Int, Int>()
    val x0 = (r.l * bmp.width).toInt(); val x1 = (r.r * bmp.width).toInt()
    val y0 = (r.t * bmp.height).toInt(); val y1 = (r.b * bmp.height).toInt()
    fun add(x: Int, y: Int) {
        val c = bmp.getPixel(x.coerceIn(0, bmp.width - 1), y.coerceIn(0, bmp.height - 1)) or 0xFF000000.toInt()
        counts[c] = (counts[c] ?: 0) + 1
    }
    for (i in 0..24) {
        val x = x0 + (x1 - x0) * i / 24; val y = y0 + (y1 - y0) * i / 24
        add(x, y0); add(x, y1); add(x0, y); add(x1, y)
    }
    return counts.maxByOrNull { it.value }!!.key
}
