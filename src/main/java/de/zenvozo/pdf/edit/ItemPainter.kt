/*
 * Paints annotation items onto an Android canvas, with `draw` picking a painter by item type.
 * Positions are normalised page coordinates scaled by the canvas width and height, and widths and
 * sizes in points are scaled by `pt` pixels per point. The `stroke`, `fill` and `text` paints are
 * shared and changed by each painter, so a painter that alters alpha, blend mode or cap restores
 * them afterwards. `textLines` sets the text paint's font and size as it runs, so `drawText` sets
 * them again before drawing.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Rasterizer for annotation items. [dwPt] is the page width in PDF points;
 * [w]/[h] are the canvas size in pixels.
 */
class ItemPainter(private val context: Context) {

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun draw(c: Canvas, item: Item, w: Float, h: Float, dwPt: Float) {
        // Pixels per PDF point; for example, a 1224 px canvas over a 612 pt page gives 2, so a 3
        // pt width becomes 6 px.
        val pt = w / dwPt
        when (item) {
            is InkItem -> drawInk(c, item, w, h, pt)
            is ShapeItem -> drawShape(c, item, w, h, pt)
            is NoteItem -> drawNote(c, item, w, h)
            is TextItem -> drawText(c, item, w, h, pt)
            is ImageItem -> drawImage(c, item, w, h)
            is StampItem -> drawStamp(c, item, w, h, pt)
        }
    }

    private fun drawInk(c: Canvas, ink: InkItem, w: Float, h: Float, pt: Float) {
        stroke.color = ink.color
        stroke.xfermode = null
        // The highlighter is a translucent multiply wash with flat ends, so it darkens the page
        // instead of covering it.
        if (ink.highlighter) {
            stroke.alpha = 100
            stroke.strokeCap = Paint.Cap.BUTT
            stroke.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        } else {
            stroke.alpha = 255
            stroke.strokeCap = Paint.Cap.ROUND
        }
        val pts = ink.points
        // A single point has no path to stroke, so it is drawn as a filled dot whose diameter is
        // the pen width.
        if (pts.size == 1) {
            fill.color = ink.color
            // The dot takes the stroke's alpha and blend, so a highlighter dot is a wash too.
            fill.alpha = stroke.alpha; fill.xfermode = stroke.xfermode
            c.drawCircle(pts[0].u * w, pts[0].v * h, ink.widthPt * pt / 2f, fill)
            fill.xfermode = null
        } else if (ink.highlighter) {
            // A highlighter stroke is drawn as one path, so its translucent segments do not
            // overlap and darken each other.
            stroke.strokeWidth = ink.widthPt * pt
            c.drawPath(smoothPath(pts, w, h), stroke)
        } else {
            // Variable-width freehand: each segment's width follows the
            // pressure at its control point.
            var prev = pts[0]
            // Each segment runs from the previous midpoint, curving through point i-1, to the
            // midpoint of points i-1 and i. With points A, B and C, the curves are A to mid(A,B)
            // and mid(A,B) to mid(B,C), and the closing line then reaches C.
            for (i in 1 until pts.size) {
                val cur = pts[i - 1]
                val mid = NPoint((cur.u + pts[i].u) / 2f, (cur.v + pts[i].v) / 2f, (cur.p + pts[i].p) / 2f)
                val seg = Path().apply {
                    moveTo(prev.u * w, prev.v * h)
                    quadTo(cur.u * w, cur.v * h, mid.u * w, mid.v * h)
                }
                stroke.strokeWidth = ink.widthPt * pt * pressureFactor(cur.p)
                c.drawPath(seg, stroke)
                prev = mid
            }
            val tip = pts.last()
            stroke.strokeWidth = ink.widthPt * pt * pressureFactor(tip.p)
            c.drawLine(prev.u * w, prev.v * h, tip.u * w, tip.v * h, stroke)
        }
        // The shape, note and stamp painters do not set a blend mode or cap, so the shared stroke
        // has to be returned to its default state here.
        stroke.xfermode = null
        stroke.alpha = 255
        stroke.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Points are joined by quadratic curves that end at midpoints, and a final straight line
     * reaches the last point.
     */
    private fun smoothPath(pts: List<NPoint>, w: Float, h: Float): Path = Path().apply {
        moveTo(pts[0].u * w, pts[0].v * h)
        for (i in 1 until pts.size) {
            val p = pts[i - 1]
            val n = pts[i]
            quadTo(p.u * w, p.v * h, (p.u + n.u) / 2f * w, (p.v + n.v) / 2f * h)
        }
        lineTo(pts.last().u * w, pts.last().v * h)
    }

    private fun drawShape(c: Canvas, s: ShapeItem, w: Float, h: Float, pt: Float) {
        stroke.color = s.color
        stroke.alpha = 255
        stroke.strokeWidth = s.widthPt * pt
        val x1 = s.a.u * w; val y1 = s.a.v * h
        val x2 = s.b.u * w; val y2 = s.b.v * h
        when (s.kind) {
            ShapeKind.Line -> c.drawLine(x1, y1, x2, y2, stroke)
            ShapeKind.Arrow -> {
                c.drawLine(x1, y1, x2, y2, stroke)
                // The head length is whichever is larger, 8 pt or four stroke widths; for a 3 pt
                // stroke at 2 px/pt that is max(16, 24) = 24 px.
                val head = arrowHead(x1, y1, x2, y2, max(8f * pt, s.widthPt * pt * 4))
                fill.color = s.color
                c.drawPath(Path().apply {
                    moveTo(x2, y2); lineTo(head[0], head[1]); lineTo(head[2], head[3]); close()
                }, fill)
            }
            // Using min and max gives the same rectangle whichever corner the drag started from.
            ShapeKind.Rect -> c.drawRect(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2), stroke)
            ShapeKind.Ellipse -> c.drawOval(
                android.graphics.RectF(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2)), stroke
            )
        }
    }

    private fun drawNote(c: Canvas, n: NoteItem, w: Float, h: Float) {
        // The note's side length scales with the page width, so the note keeps its size relative
        // to the page at any zoom.
        val side = 0.045f * w
        val x = n.u * w
        val y = n.v * h
        fill.color = n.color
        val r = android.graphics.RectF(x, y, x + side, y + side)
        c.drawRoundRect(r, side * 0.18f, side * 0.18f, fill)
        // "Lines" glyph on the note.
        stroke.color = Color.argb(140, 0, 0, 0)
        stroke.strokeWidth = side * 0.07f
        for (i in 1..3) {
            // Three rules are drawn at 39%, 56% and 73% of the side, and the last one is shorter
            // to look like the end of a paragraph.
            val ly = y + side * (0.22f + 0.17f * i)
            c.drawLine(x + side * 0.2f, ly, x + side * (if (i < 3) 0.8f else 0.6f), ly, stroke)
        }
    }

    /** Wrapped lines for [t], word-wrapped to the item box width. */
    fun textLines(t: TextItem, w: Float, pt: Float): List<String> {
        text.typeface = EditorFonts.get(context, t.bold)
        text.textSize = t.sizePt * pt
        // This is the box width less the padding on both sides, and never less than 1 px. For
        // example, a 0.2 box on a 1000 px canvas at 2 px/pt gives 200 − 8 = 192 px.
        val maxWidth = max(1f, t.rect.w * w - PAD_PT * pt * 2f)
        return TextLayout.wrap(t.text, maxWidth) { text.measureText(it) }
    }

    companion object {
        /** Inner padding of a text box, in PDF points. */
        const val PAD_PT = 2f

        /**
         * Arrowhead barbs for a line ending at (x1,y1). Returns
         * [bx1, by1, bx2, by2]: the two barbs fanning 153° either way from
         * the line direction.
         */
        fun arrowHead(x0: Float, y0: Float, x1: Float, y1: Float, len: Float): FloatArray {
            val theta = atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())
            // Each barb is rotated by this angle either way from the line direction, so the two
            // barbs point back along the line.
            val spread = 2.670353755551324
            val b1a = theta + spread
            val b1b = theta - spread
            return floatArrayOf(
                (x1 + len * cos(b1a)).toFloat(), (y1 + len * sin(b1a)).toFloat(),
                (x1 + len * cos(b1b)).toFloat(), (y1 + len * sin(b1b)).toFloat(),
            )
        }

        /**
         * Variable stroke-width factor, mapping pressure (clamped to 0..1)
         * onto a 0.55x..1.45x multiplier of the nominal freehand width.
         */
        fun pressureFactor(p: Float): Float = 0.55f + 0.9f * p.coerceIn(0f, 1f)
    }

    private fun drawText(c: Canvas, t: TextItem, w: Float, h: Float, pt: Float) {
        val r = t.rect.norm()
        // The optional cover fill is painted before the text so that it hides the page content
        // behind the box.
        t.cover?.let {
            fill.color = it
            c.drawRect(r.l * w, r.t * h, r.r * w, r.b * h, fill)
        }
        val lines = textLines(t, w, pt)
        text.color = t.color
        text.typeface = EditorFonts.get(context, t.bold)
        text.textSize = t.sizePt * pt
        val lineH = t.sizePt * pt * TextLayout.LINE
        // The first baseline sits below the top padding by 95% of the font size, so the text's
        // ascenders fit inside the box.
        var y = r.t * h + PAD_PT * pt + t.sizePt * pt * 0.95f
        for (line in lines) {
            val tw = text.measureText(line)
            val x = when (t.align) {
                // Centring uses the full box width without padding, while left and right alignment
                // are both inset by the padding.
                1 -> r.l * w + (r.w * w - tw) / 2f     // center
                2 -> r.r * w - PAD_PT * pt - tw        // right
                else -> r.l * w + PAD_PT * pt          // left
            }
            c.drawText(line, x, y, text)
            y += lineH
        }
    }

    private fun drawImage(c: Canvas, im: ImageItem, w: Float, h: Float) {
        // If the bitmap is not in the bank, the item is skipped and nothing is drawn.
        val bmp = ImageBank.get(im.key) ?: return
        val r = im.rect.norm()
        // The rotation is applied around the box centre, and restore undoes it so that later items
        // are not rotated.
        c.save()
        c.rotate(im.rotation, r.cu * w, r.cv * h)
        // Opacity runs from 0 to 1 and is converted to an alpha value; for example, 0.5 gives 127.
        bmpPaint.alpha = (im.opacity * 255).toInt().coerceIn(0, 255)
        val dest = android.graphics.RectF(r.l * w, r.t * h, r.r * w, r.b * h)
        c.drawBitmap(bmp, null, dest, bmpPaint)
        c.restore()
    }

    private fun drawStamp(c: Canvas, s: StampItem, w: Float, h: Float, pt: Float) {
        val r = s.rect.norm()
        val bw = r.w * w
        val bh = r.h * h
        val cx = r.cu * w
        val cy = r.cv * h
        c.save()
        c.rotate(s.rotation, cx, cy)
        val rect = android.graphics.RectF(r.l * w, r.t * h, r.r * w, r.b * h)
        stroke.color = s.color
        stroke.alpha = 230
        // The border is at least 1.5 pt thick, or 5% of the box height if that is larger; a 100 px
        // tall stamp gets a 5 px border.
        stroke.strokeWidth = max(1.5f * pt, 0.05f * bh)
        c.drawRoundRect(rect, bh * 0.14f, bh * 0.14f, stroke)

        text.color = s.color
        text.alpha = 230
        text.typeface = EditorFonts.get(context, true)
        // StampLayout picks sizes and baselines; the measure callback applies
        // the candidate text size before measuring.
        val lay = StampLayout.layout(s.text, s.sub, bw, bh) { str, size ->
            text.textSize = size
            text.measureText(str)
        }
        val ty = rect.top + lay.mainBaseline
        // The measuring callback leaves the paint set to the last size it tried, so the chosen
        // main size must be set again before drawing.
        text.textSize = lay.mainSize
        c.drawText(s.text, rect.left + (bw - text.measureText(s.text)) / 2f, ty, text)
        if (s.sub.isNotEmpty()) {
            text.typeface = EditorFonts.get(context, false)
            text.textSize = lay.subSize
            val sy = rect.top + lay.subBaseline
            c.drawText(s.sub, rect.left + (bw - text.measureText(s.sub)) / 2f, sy, text)
        }
        // The shared paints are returned to full opacity for the next item.
        text.alpha = 255
        stroke.alpha = 255
        c.restore()
    }
}
