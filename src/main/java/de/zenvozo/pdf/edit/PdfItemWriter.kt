package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Color
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSFloat
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.blend.BlendMode
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import com.tom_roush.pdfbox.util.Matrix
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.Fonts
import de.zenvozo.pdf.pdf.PageGeom
import de.zenvozo.pdf.pdf.PdfOps
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Writes [items] (normalised coords: u→x, v→y from the top) onto a saved PDF,
 * natively, via PDFBox:
 *
 *  • `flatten = false` → standards-compliant PDF annotations (Ink / Square /
 *    Circle / Line / FreeText / Sticky note / Stamp / rotated Stamped image),
 *    each with an explicit /AP appearance stream so viewers render them
 *    identically.
 *
 *  • `flatten = true`  → the page content stream itself is painted — nothing is
 *    left for a parser to pick out by subtype.
 *
 * In both modes a TextItem flagged `cover != null` (a text edit) is painted into
 * the page content on a rect of its cover colour that blanks the original glyphs
 * under it.
 *
 * Geometry is the parser's page frame: x = u·W points, y = H − v·H (top-down →
 * bottom-up); the page /Rotate appearance matrix is applied once around the
 * whole item set.
 *
 * Text is drawn with the faces provided by [Fonts].
 */
class PdfItemWriter(
    private val context: Context,
    private val doc: PDDocument,
    private val author: String,
) {
    private val fonts = Fonts.Set(doc, context)
    // keyed by ImageItem.key (one unique pasted bitmap each), not kind — so two
    // pasted photos cannot alias the first-created image XObject.
    private val images = HashMap<String, PDImageXObject>()

    fun write(items: List<Item>, flatten: Boolean) {
        // groupBy keeps items in their authored order within each page.
        val byPage = items.groupBy { it.page }
        for ((index, itemsForPage) in byPage) {
            val page = doc.getPage(index)
            val geom = PdfOps.geomOf(page)
            val flat = ArrayList<Item>()
            val annots = ArrayList<Item>()
            for (item in itemsForPage) {
                val coveredText = item is TextItem && item.cover != null
                if (flatten || coveredText) {
                    // A *text edit* (cover-replace) MUST be painted into the
                    // content stream even in annotation mode, or viewers show the
                    // original glyphs under the annotation. The cover is what
                    // blanks them; a FreeText annotation overlay never does.
                    flat += item
                } else {
                    annots += item
                }
            }
            // Painted items first, so the overlay annotations (which layer on top)
            // sit above any cover-replace.
            if (flat.isNotEmpty()) {
                // With resetContext true, PDFBox wraps the existing content in q/Q, so a transform
                // or colour left open by the original page cannot shift or tint the appended
                // items.
                PDPageContentStream(
                    doc, page, PDPageContentStream.AppendMode.APPEND, true, true,
                ).use { cs ->
                    cs.saveGraphicsState()
                    // The page-frame matrix is set once for all flattened items. Each draw() then
                    // nests its own save/restore inside it.
                    geom.matrix().let { m ->
                        cs.transform(Matrix(m[0], m[1], m[2], m[3], m[4], m[5]))
                    }
                    // Covered text edits first, then everything else; authored
                    // order is kept within each group (stable sort).
                    for (item in flat.sortedBy { if (it is TextItem && it.cover != null) 0 else 1 }) draw(cs, item, geom)
                    cs.restoreGraphicsState()
                }
            }
            if (annots.isNotEmpty()) {
                // The existing annotations are copied so they are kept, with the new ones appended
                // after them.
                val list = ArrayList(page.annotations)
                for (item in annots) list += annotation(page, item, geom)
                page.annotations = list
            }
        }
    }

    // normalised → page points in the page frame (y top→bottom)
    private fun toPageX(u: Float, g: PageGeom) = u * g.dw
    private fun toPageY(v: Float, g: PageGeom) = g.dh - v * g.dh

    private fun rgb(cs: PDPageContentStream, c: Int, stroke: Boolean) {
        val r = Color.red(c) / 255f
        val gr = Color.green(c) / 255f
        val b = Color.blue(c) / 255f
        // Only RGB is taken from the colour int. Transparency goes through alpha() instead.
        if (stroke) cs.setStrokingColor(r, gr, b) else cs.setNonStrokingColor(r, gr, b)
    }

    private fun alpha(cs: PDPageContentStream, a: Float, multiply: Boolean = false) {
        val s = PDExtendedGraphicsState()
        s.setStrokingAlphaConstant(a)
        s.setNonStrokingAlphaConstant(a)
        // BM /Multiply makes the highlighter actually *read* as a marker over
        // text (it darkens, like real ink), otherwise a flat see-through wash.
        if (multiply) s.setBlendMode(BlendMode.MULTIPLY)
        cs.setGraphicsStateParameters(s)
    }

    /* ---------- fills / strokes ---------- */

    private fun draw(cs: PDPageContentStream, it: Item, g: PageGeom) {
        // Alpha, blend mode, rotation, widths and caps are per item. Restoring after each item
        // keeps them from leaking into the next one.
        cs.saveGraphicsState()
        when (it) {
            is InkItem -> drawInk(cs, it, g)
            is ShapeItem -> drawShape(cs, it, g)
            is NoteItem -> drawNote(cs, it, g)
            is TextItem -> drawText(cs, it, g)
            is ImageItem -> drawImage(cs, it, g)
            is StampItem -> drawStamp(cs, it, g)
        }
        cs.restoreGraphicsState()
    }

    private fun drawInk(cs: PDPageContentStream, ink: InkItem, g: PageGeom) {
        rgb(cs, ink.color, true)
        rgb(cs, ink.color, false)
        val pts = ink.points
        // Highlighter = translucent MULTIPLY wash (reads like ink over the
        // text). Butt ends with round joins, so it never spikes at sharp turns.
        if (ink.highlighter) {
            alpha(cs, 0.4f, multiply = true)
            cs.setLineCapStyle(0) // butt — ends flush
        } else cs.setLineCapStyle(1) // round — pen tips/endings join cleanly
        cs.setLineJoinStyle(1) // round join at corners, no spikes either way
        // A single point has no segment to stroke, so it becomes a filled disc of diameter
        // widthPt. The disc uses the fill colour set above and, for a highlighter, the 0.4 alpha.
        if (pts.size == 1) {
            circle(cs, toPageX(pts[0].u, g), toPageY(pts[0].v, g), ink.widthPt / 2f)
            cs.fill()
            return
        }
        // Highlighter is one smoothed path of constant width `w` — the
        // highlighter isn't pressure-calligraphic.
        if (ink.highlighter) {
            cs.setLineWidth(ink.widthPt)
            cs.moveTo(toPageX(pts[0].u, g), toPageY(pts[0].v, g))
            for (i in 1 until pts.size) {
                val prev = pts[i - 1]
                val cur = pts[i]
                // This is midpoint smoothing. Each segment runs from the midpoint of the previous
                // pair, bends through the previous point and ends at the next midpoint. Only the
                // first segment starts at pts[0] itself.
                val start = if (i == 1) pts[0] else mid(pts[i - 2], prev)
                quad(cs, start, prev, mid(prev, cur), g)
            }
            val last = pts.last()
            // Midpoint smoothing stops half a step short, so a straight line closes the stroke
            // onto the final point.
            cs.lineTo(toPageX(last.u, g), toPageY(last.v, g))
            cs.stroke()
            return
        }
        // Pen: pressure-varied quadratic Beziers, width ∝ pressure (calligraphic).
        var prevEnd = pts[0]
        for (i in 1 until pts.size) {
            val prev = pts[i - 1]
            val cur = pts[i]
            val end = mid(prev, cur)
            // Width changes per segment, so each segment must be its own path and stroke. The
            // width uses the pressure of the control point (prev).
            cs.setLineWidth(ink.widthPt * ItemPainter.pressureFactor(prev.p))
            cs.moveTo(toPageX(prevEnd.u, g), toPageY(prevEnd.v, g))
            quad(cs, prevEnd, prev, end, g)
            cs.stroke()
            prevEnd = end
        }
        val last = pts.last()
        // The tail from the last midpoint to the final point uses the last point's pressure.
        cs.setLineWidth(ink.widthPt * ItemPainter.pressureFactor(last.p))
        cs.moveTo(toPageX(prevEnd.u, g), toPageY(prevEnd.v, g))
        cs.lineTo(toPageX(last.u, g), toPageY(last.v, g))
        cs.stroke()
    }

    private fun mid(a: NPoint, b: NPoint) =
        NPoint((a.u + b.u) / 2f, (a.v + b.v) / 2f, (a.p + b.p) / 2f)

    /** Quadratic from `prevEnd` bending through `ctrl` to `end`, emitted as the equivalent cubic. */
    private fun quad(cs: PDPageContentStream, prevEnd: NPoint, ctrl: NPoint, end: NPoint, g: PageGeom) {
        val sx = toPageX(prevEnd.u, g); val sy = toPageY(prevEnd.v, g)
        val cx = toPageX(ctrl.u, g); val cy = toPageY(ctrl.v, g)
        val ex = toPageX(end.u, g); val ey = toPageY(end.v, g)
        // cubic controls lie 2/3 of the way from each endpoint toward the quadratic control
        val k1x = sx + (cx - sx) * (2f / 3f); val k1y = sy + (cy - sy) * (2f / 3f)
        // For example, a quadratic from (0,0) through (3,3) to (6,0) gives cubic controls (2,2)
        // and (4,2).
        val k2x = ex + (cx - ex) * (2f / 3f); val k2y = ey + (cy - ey) * (2f / 3f)
        cs.curveTo(k1x, k1y, k2x, k2y, ex, ey)
    }

    private fun circle(cs: PDPageContentStream, cx: Float, cy: Float, r: Float) =
        ellipse(cs, cx - r, cy - r, cx + r, cy + r)

    private fun ellipse(cs: PDPageContentStream, x0: Float, y0: Float, x1: Float, y1: Float) {
        val cx = (x0 + x1) / 2f; val cy = (y0 + y1) / 2f
        val rx = (x1 - x0) / 2f; val ry = (y1 - y0) / 2f
        // 0.5523 ≈ 4/3·(√2−1) is the usual factor for approximating a quarter ellipse with one
        // cubic Bézier.
        val k = 0.5523f
        cs.moveTo(cx + rx, cy)
        cs.curveTo(cx + rx, cy + ry * k, cx + rx * k, cy + ry, cx, cy + ry)
        cs.curveTo(cx - rx * k, cy + ry, cx - rx, cy + ry * k, cx - rx, cy)
        cs.curveTo(cx - rx, cy - ry * k, cx - rx * k, cy - ry, cx, cy - ry)
        cs.curveTo(cx + rx * k, cy - ry, cx + rx, cy - ry * k, cx + rx, cy)
        cs.closePath()
    }

    private fun drawShape(cs: PDPageContentStream, s: ShapeItem, g: PageGeom) {
        rgb(cs, s.color, true)
        rgb(cs, s.color, false)
        cs.setLineWidth(s.widthPt)
        // Round caps/joins so the ends of the straight edges and arrow shaft join
        // cleanly (same as the pen/highlighter — no sharp corners or spikes).
        cs.setLineCapStyle(1); cs.setLineJoinStyle(1)
        val ax = toPageX(s.a.u, g); val ay = toPageY(s.a.v, g)
        val bx = toPageX(s.b.u, g); val by = toPageY(s.b.v, g)
        when (s.kind) {
            ShapeKind.Line -> { cs.moveTo(ax, ay); cs.lineTo(bx, by); cs.stroke() }
            ShapeKind.Arrow -> {
                cs.moveTo(ax, ay); cs.lineTo(bx, by); cs.stroke()
                // The head is at least 8pt and otherwise 4× the stroke width. A 1pt line gets an
                // 8pt head and a 3pt line a 12pt head.
                val head = ItemPainter.arrowHead(ax, ay, bx, by, maxOf(8f, s.widthPt * 4))
                cs.moveTo(bx, by); cs.lineTo(head[0], head[1]); cs.lineTo(head[2], head[3]); cs.closePath()
                cs.fill()
            }
            ShapeKind.Rect -> {
                // The corners are normalised so a drag in any direction yields a positive width
                // and height.
                val x = minOf(ax, bx); val y = minOf(ay, by)
                cs.addRect(x, y, abs(bx - ax), abs(by - ay)); cs.stroke()
            }
            ShapeKind.Ellipse -> { ellipse(cs, minOf(ax, bx), minOf(ay, by), maxOf(ax, bx), maxOf(ay, by)); cs.stroke() }
        }
    }

    private fun drawNote(cs: PDPageContentStream, n: NoteItem, g: PageGeom) {
        // The note icon's side is 4.5% of the page width, about 27.5pt on a 612pt-wide page. The
        // square hangs down and right from the anchor.
        val s = g.dw * 0.045f
        val x = toPageX(n.u, g); val y = toPageY(n.v, g)
        rgb(cs, n.color, false)
        cs.addRect(x, y - s, s, s); cs.fill()
        cs.setStrokingColor(0.3f, 0.3f, 0.3f); cs.setLineWidth(s * 0.07f)
        for (i in 1 until 4) {
            // The three rules sit 0.39, 0.56 and 0.73 of the side below the top. The last one is
            // shorter.
            val yy = y - s * (0.22f + i * 0.17f)
            cs.moveTo(x + s * 0.2f, yy); cs.lineTo(x + s * (if (i == 3) 0.6f else 0.8f), yy); cs.stroke()
        }
    }

    private fun drawText(cs: PDPageContentStream, t: TextItem, g: PageGeom) {
        val r = t.rect.norm()
        if (t.cover != null) {
            rgb(cs, t.cover, false)
            cs.addRect(
                toPageX(r.l, g), toPageY(r.b, g), // bottom-left in page space
                (r.w) * g.dw, (r.h) * g.dh,
            )
            cs.fill()
        }
        // Blank text still gets its cover above. A text edit that deletes everything therefore
        // blanks the area.
        if (t.text.isBlank()) return
        val font = fonts.of(t.bold)
        // This leaves 2pt padding on each side. The 1pt floor keeps the wrap width positive for
        // very narrow boxes.
        val maxWidth = maxOf(1f, (r.w) * g.dw - ItemPainter.PAD_PT * 2f)
        val lines = TextLayout.wrap(t.text, maxWidth) { Fonts.width(font, it, t.sizePt) }
        rgb(cs, t.color, false)
        // The first baseline sits 2pt plus 0.95·size below the top edge, and each line advances
        // 1.25·size. For 12pt text that is 13.4pt down, then 15pt per line.
        var baseline = toPageY(r.t, g) - ItemPainter.PAD_PT - t.sizePt * 0.95f
        for (line in lines) {
            val shown = Fonts.safe(font, line)
            // Width is measured on the string actually shown, so centre and right alignment match
            // the drawn glyphs.
            val width = Fonts.width(font, shown, t.sizePt)
            val x = when (t.align) {
                1 -> toPageX(r.l, g) + (r.w * g.dw - width) / 2f
                2 -> toPageX(r.r, g) - ItemPainter.PAD_PT - width
                else -> toPageX(r.l, g) + ItemPainter.PAD_PT
            }
            cs.beginText()
            cs.setFont(font, t.sizePt)
            cs.newLineAtOffset(x, baseline)
            cs.showText(shown)
            cs.endText()
            baseline -= t.sizePt * TextLayout.LINE
        }
    }

    /**
     * Each XObject is created once per key and reused. A null return means no bitmap exists for
     * the key, and drawImage then paints nothing.
     */
    private fun image(key: String): PDImageXObject? {
        images[key]?.let { return it }
        val bmp = ImageBank.get(key) ?: return null
        val obj = PdfOps.imageObject(doc, bmp)
        images[key] = obj
        return obj
    }

    private fun rotateAround(cs: PDPageContentStream, deg: Float, cx: Float, cy: Float) {
        // Zero rotation skips the three extra matrices.
        if (deg == 0f) return
        // The page frame here is y-up, so a negated angle turns a positive rotation clockwise on
        // the page. The translate, rotate, translate sequence pivots about (cx, cy).
        val rad = Math.toRadians(-deg.toDouble())
        cs.transform(Matrix.getTranslateInstance(cx, cy))
        cs.transform(Matrix.getRotateInstance(rad, 0f, 0f))
        cs.transform(Matrix.getTranslateInstance(-cx, -cy))
    }

    private fun drawImage(cs: PDPageContentStream, im: ImageItem, g: PageGeom) {
        val obj = image(im.key) ?: return
        val r = im.rect.norm()
        // An ExtGState is only added when the image is actually translucent.
        if (im.opacity < 1f) alpha(cs, im.opacity)
        rotateAround(cs, im.rotation, toPageX(r.cu, g), toPageY(r.cv, g))
        cs.drawImage(obj, toPageX(r.l, g), toPageY(r.b, g), r.w * g.dw, r.h * g.dh)
    }

    private fun drawStamp(cs: PDPageContentStream, s: StampItem, g: PageGeom) {
        val r = s.rect.norm()
        // y is the top edge in the y-up frame. The border box is therefore drawn from y − h.
        val x = toPageX(r.l, g); val y = toPageY(r.t, g)
        val w = r.w * g.dw; val h = r.h * g.dh
        alpha(cs, 0.9f)
        rotateAround(cs, s.rotation, toPageX(r.cu, g), toPageY(r.cv, g))
        rgb(cs, s.color, true)
        rgb(cs, s.color, false)
        // The border is 5% of the stamp height but never thinner than 1.5pt.
        cs.setLineWidth(maxOf(1.5f, h * 0.05f))
        roundRect(cs, x, y - h, w, h, h * 0.14f)
        cs.stroke()
        // Single-sourced label fit (StampLayout) for the font sizes and baselines
        // of the bold main line and the regular sub line.
        val bold = fonts.bold
        val regular = fonts.regular
        val layout = StampLayout.layout(s.text, s.sub, w, h) { text, size -> Fonts.width(bold, text, size) }
        val main = Fonts.safe(bold, s.text)
        cs.beginText(); cs.setFont(bold, layout.mainSize)
        cs.newLineAtOffset(x + (w - Fonts.width(bold, main, layout.mainSize)) / 2f, y - layout.mainBaseline)
        cs.showText(main); cs.endText()
        if (s.sub.isNotEmpty()) {
            val subText = Fonts.safe(regular, s.sub)
            cs.beginText(); cs.setFont(regular, layout.subSize)
            cs.newLineAtOffset(x + (w - Fonts.width(regular, subText, layout.subSize)) / 2f, y - layout.subBaseline)
            cs.showText(subText); cs.endText()
        }
    }

    private fun roundRect(cs: PDPageContentStream, x: Float, y: Float, w: Float, h: Float, r0: Float) {
        // The radius is clamped to half the shorter side so opposite corner arcs cannot overlap.
        val r = minOf(r0, minOf(w, h) / 2f); val k = 0.5523f * r
        cs.moveTo(x + r, y)
        cs.lineTo(x + w - r, y)
        cs.curveTo(x + w - r + k, y, x + w, y + r - k, x + w, y + r)
        cs.lineTo(x + w, y + h - r)
        cs.curveTo(x + w, y + h - r + k, x + w - r + k, y + h, x + w - r, y + h)
        cs.lineTo(x + r, y + h)
        cs.curveTo(x + r - k, y + h, x, y + h - r + k, x, y + h - r)
        cs.lineTo(x, y + r)
        cs.curveTo(x, y + r - k, x + r - k, y, x + r, y)
        cs.closePath()
    }

    /* ---------- annotations (annotation mode) ---------- */

    /** Bbox of the item's marks in page points (top-down page frame), outset so the stroke isn't clipped. */
    private fun displayBoxPt(it: Item, g: PageGeom): FloatArray {
        val b = it.bounds(g.dw / g.dh)
        val inset = when (it) {
            is InkItem -> it.widthPt * 1.5f
            is ShapeItem -> it.widthPt * 2f + if (it.kind == ShapeKind.Arrow) maxOf(8f, it.widthPt * 4f) else 0f
            is StampItem, is ImageItem -> maxOf(b.w * g.dw, b.h * g.dh) * 0.25f
            else -> 1f
        }
        val x0 = b.l * g.dw - inset
        // The box is [l, t, r, b] in the top-down frame, so t is numerically smaller than b.
        val y0 = b.t * g.dh - inset
        val x1 = b.r * g.dw + inset
        val y1 = b.b * g.dh + inset
        return floatArrayOf(x0, y0, x1, y1)
    }

    private fun pdfDate(): String {
        // This is the PDF date form D:YYYYMMDDHHmmSS, with the trailing Z marking UTC. Locale.US
        // keeps the digits ASCII.
        val f = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return "D:" + f.format(Date()) + "Z"
    }

    private fun colorArray(c: Int): COSArray = COSArray().apply {
        add(COSFloat(Color.red(c) / 255f)); add(COSFloat(Color.green(c) / 255f)); add(COSFloat(Color.blue(c) / 255f))
    }

    private fun floats(vararg v: Float): COSArray = COSArray().apply { v.forEach { add(COSFloat(it)) } }

    private fun annotation(page: PDPage, item: Item, g: PageGeom): PDAnnotation {
        val box = displayBoxPt(item, g) // [l,t,r,b] ↓ page points, tight to the ink
        val pdfRect = g.rectToPdf(box[0], box[1], box[2], box[3]) // → PDF points [x0,y0,x1,y1] ↑
        val dict = COSDictionary()
        dict.setItem(COSName.TYPE, COSName.getPDFName("Annot"))
        val sub = when (item) {
            is InkItem -> "Ink"
            is ShapeItem -> when (item.kind) {
                ShapeKind.Line, ShapeKind.Arrow -> "Line"
                ShapeKind.Rect -> "Square"
                ShapeKind.Ellipse -> "Circle"
            }
            is NoteItem -> "Text"
            is TextItem -> "FreeText"
            is ImageItem, is StampItem -> "Stamp"
        }
        dict.setItem(COSName.SUBTYPE, COSName.getPDFName(sub))
        dict.setItem(COSName.RECT, floats(pdfRect[0], pdfRect[1], pdfRect[2], pdfRect[3]))
        // F = 4 is the Print flag. Notes replace it further down.
        dict.setInt(COSName.getPDFName("F"), 4)
        dict.setItem(COSName.getPDFName("P"), page.cosObject)
        dict.setString(COSName.getPDFName("T"), author)
        dict.setString(COSName.getPDFName("M"), pdfDate())
        // NM names each annotation uniquely from the item id.
        dict.setString(COSName.getPDFName("NM"), "uca-${item.id}")
        dict.setString(COSName.getPDFName("CreationDate"), pdfDate())

        when (item) {
            is InkItem -> {
                dict.setItem(COSName.getPDFName("C"), colorArray(item.color))
                val list = COSArray()
                item.points.forEach { p ->
                    val (px, py) = g.normToPdf(p.u, p.v)
                    list.add(COSFloat(px)); list.add(COSFloat(py))
                }
                dict.setItem(COSName.getPDFName("InkList"), COSArray().apply { add(list) })
                dict.setItem(COSName.getPDFName("BS"), COSDictionary().apply {
                    setFloat(COSName.getPDFName("W"), item.widthPt)
                })
                if (item.highlighter) {
                    // A Highlight subject on the Ink. The translucent wash is in the appearance
                    // stream (the painter's 0.4 alpha); a /CA here would apply it a second time.
                    dict.setString(COSName.CONTENTS, "Highlight")
                }
            }
            is ShapeItem -> {
                dict.setItem(COSName.getPDFName("C"), colorArray(item.color))
                dict.setItem(COSName.getPDFName("BS"), COSDictionary().apply {
                    setFloat(COSName.getPDFName("W"), item.widthPt)
                })
                if (item.kind == ShapeKind.Line || item.kind == ShapeKind.Arrow) {
                    val (ax, ay) = g.normToPdf(item.a.u, item.a.v)
                    val (bx, by) = g.normToPdf(item.b.u, item.b.v)
                    dict.setItem(COSName.getPDFName("L"), floats(ax, ay, bx, by))
                    if (item.kind == ShapeKind.Arrow) {
                        // Line ends are given as [start, end]. The closed arrow sits at b, where
                        // the painter draws the head, and /IC fills it.
                        dict.setItem(COSName.getPDFName("LE"), COSArray().apply {
                            add(COSName.getPDFName("None")); add(COSName.getPDFName("ClosedArrow"))
                        })
                        dict.setItem(COSName.getPDFName("IC"), colorArray(item.color))
                    }
                }
            }
            is NoteItem -> {
                dict.setItem(COSName.getPDFName("C"), colorArray(item.color))
                dict.setString(COSName.CONTENTS, item.text)
                dict.setName(COSName.getPDFName("Name"), "Comment")
                dict.setInt(COSName.getPDFName("F"), 4 or 8 or 16) // print, no-zoom, no-rotate
            }
            is TextItem -> {
                dict.setString(COSName.CONTENTS, item.text)
                dict.setString(
                    COSName.getPDFName("DA"),
                    "/Helv ${item.sizePt} Tf ${Color.red(item.color)/255f} ${Color.green(item.color)/255f} ${Color.blue(item.color)/255f} rg",
                )
                // PDF /Q uses 0 = left, 1 = centred and 2 = right, the same codes drawText reads
                // from align.
                dict.setInt(COSName.getPDFName("Q"), item.align)
            }
            is StampItem -> {
                dict.setString(COSName.CONTENTS, listOf(item.text, item.sub).filter { it.isNotEmpty() }.joinToString(" "))
                dict.setName(COSName.getPDFName("Name"), "Draft")
            }
            is ImageItem -> {
                dict.setString(COSName.CONTENTS, item.kind.name)
                dict.setName(COSName.getPDFName("Name"), "Approved")
            }
        }

        // explicit /AP — a Form XObject whose /BBox ↔ /Rect so it maps 1:1, running the SAME painter
        val ap = PDAppearanceStream(doc)
        // The form needs a resources dictionary to hold the fonts, graphics states and images the
        // painter registers.
        ap.setResources(PDResources())
        // The /BBox equals the /Rect and the form keeps an identity /Matrix, so the appearance
        // maps onto the annotation 1:1 and draw() can paint in the same page-space coordinates as
        // the flattened path.
        ap.bBox = PDRectangle(pdfRect[0], pdfRect[1], pdfRect[2] - pdfRect[0], pdfRect[3] - pdfRect[1])
        PDPageContentStream(doc, ap).use { cs ->
            val m = g.matrix()
            // The page-frame matrix is applied here too, so an annotation appearance lines up
            // exactly with what flatten mode would paint on a rotated page.
            cs.transform(Matrix(m[0], m[1], m[2], m[3], m[4], m[5]))
            draw(cs, item, g)
        }
        val annot = PDAnnotation.createAnnotation(dict)
        annot.setAppearance(PDAppearanceDictionary().apply { setNormalAppearance(ap) })
        return annot
    }

    companion object {
        /** Apply [items] to [input] (one saved PDF) and return the new temp file. */
        fun apply(
            context: Context,
            input: File,
            items: List<Item>,
            flatten: Boolean,
            author: String,
        ): File {
            val out = Saf.tempFile(context)
            PdfOps.load(input).use { d ->
                PdfItemWriter(context, d, author).write(items, flatten)
                // The document is saved before use{} closes it. The temp file is returned to the
                // caller.
                d.save(out)
            }
            return out
        }
    }
}
