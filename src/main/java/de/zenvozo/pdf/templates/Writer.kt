/*
 * Lays out one business document (letter, item-based documents or receipt) on A4 pages with PDFBox
 * and fills them from the render input. write() opens the first page through newPage, which draws
 * the footer and then either the full first-page frame (sender header, fold marks, address field,
 * info column, title) or a slim continuation header. The kind-specific body methods then move the
 * shared cursorY downward and call ensure before each block, so content breaks onto a new page
 * above the footer zone; during the item table the onNewPage hook redraws the column header. Every
 * drawing primitive writes to the shared cs stream, so they only work while a page stream is open.
 * After the body the stream is closed, and pageNumbers reopens each page in append mode to stamp
 * the page count once the total is known.
 */
package de.zenvozo.pdf.templates

import android.graphics.Bitmap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import de.zenvozo.pdf.pdf.Fonts
import java.math.BigDecimal

/**
 * Zeichnet [DocData] und [RenderInput.totals] in die PDF.
 *
 * Alle Positionen sind PDF-Punkte (Ursprung unten links).
 */
internal class Writer(
    private val pdf: PDDocument,
    private val input: RenderInput,
) {
    private val doc = input.doc
    private val labels = input.labels
    private val lang = labels.lang

    /**
     * Regular and bold Type0 fonts are loaded once per writer and reused for every page.
     */
    private val fonts = Fonts.Set(pdf)
    private fun reg(): PDType0Font = fonts.regular
    private fun bold(): PDType0Font = fonts.bold

    // ---- Farben & Geometrie --------------------------------------------------

    private val pageW = PDRectangle.A4.width
    private val pageH = PDRectangle.A4.height
    /**
     * Text column from 25 mm to 190 mm, so cw is 165 mm, about 467.7 pt; all full-width text,
     * rules and the table span this range.
     */
    private val left = mmToPoints(25f)
    private val right = mmToPoints(190f)
    private val cw = right - left

    /**
     * RGB components in the 0..1 range, passed straight to the stream's stroking and non-stroking
     * colour calls.
     */
    private val text = floatArrayOf(0.11f, 0.12f, 0.14f)
    private val muted = floatArrayOf(0.40f, 0.43f, 0.48f)
    private val rule = floatArrayOf(0.80f, 0.82f, 0.85f)
    private val fill = floatArrayOf(0.945f, 0.953f, 0.965f)

    /** Akzentfarbe oder ruhiges Indigo, wenn keines gewählt ist. */
    private val accent: FloatArray = input.accent?.let {
        // The packed RGB int is split into its three bytes, each divided by 255; for example
        // 0xFF8000 gives red 1.0, green 128/255 ≈ 0.502 and blue 0.
        floatArrayOf(
            ((it shr 16) and 0xFF) / 255f,
            ((it shr 8) and 0xFF) / 255f,
            (it and 0xFF) / 255f,
        )
    } ?: floatArrayOf(0.12f, 0.30f, 0.62f)

    /**
     * Turns a distance in mm measured from the top edge into a y coordinate from the bottom; t(0f)
     * is the A4 height of about 841.89 pt.
     */
    private fun t(fromTop: Float) = pageH - mmToPoints(fromTop)

    /**
     * 72 points per inch divided by 25.4 mm per inch; 25 mm becomes about 70.87 pt and 9 mm about
     * 25.51 pt.
     */
    private fun mmToPoints(mm: Float) = mm * 72f / 25.4f

    // ---- Zeichen-Primitive ----------------------------------------------------

    private var cs: PDPageContentStream? = null
    private var page: PDPage? = null

    /**
     * Each primitive dereferences cs with !!, so it may only run between newPage and the close in
     * write, or inside pageNumbers while a temporary stream is assigned.
     */
    private fun ink(c: FloatArray) {
        val cs = cs!!
        cs.setNonStrokingColor(c[0], c[1], c[2])
    }

    /**
     * Empty strings return before any text operators are written, so callers can pass optional
     * values unchecked. The text goes through Fonts.safe for the chosen font before showText.
     */
    private fun draw(x: Float, baseline: Float, value: String, size: Float, font: PDType0Font = reg(), c: FloatArray = text) {
        if (value.isEmpty()) return
        val cs = cs!!
        ink(c)
        cs.beginText()
        cs.setFont(font, size)
        cs.newLineAtOffset(x, baseline)
        cs.showText(Fonts.safe(font, value))
        cs.endText()
    }

    /**
     * Shifts the start left by the measured width so the text ends exactly at xRight.
     */
    private fun drawRight(xRight: Float, baseline: Float, value: String, size: Float, font: PDType0Font = reg(), c: FloatArray = text) {
        draw(xRight - width(value, font, size), baseline, value, size, font, c)
    }

    /**
     * Starts half the measured width left of xCenter, so the text is centred on that point.
     */
    private fun drawCenter(xCenter: Float, baseline: Float, value: String, size: Float, font: PDType0Font = reg(), c: FloatArray = text) {
        draw(xCenter - width(value, font, size) / 2f, baseline, value, size, font, c)
    }

    private fun width(value: String, font: PDType0Font, size: Float) = Fonts.width(font, value, size)

    /**
     * Stroke colour and width are set again on every call because the stream keeps the last
     * values, and other lines in this class use other colours and widths.
     */
    private fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: FloatArray = rule, w: Float = 0.5f) {
        val cs = cs!!
        cs.setStrokingColor(c[0], c[1], c[2])
        cs.setLineWidth(w)
        cs.moveTo(x1, y1)
        cs.lineTo(x2, y2)
        cs.stroke()
    }

    /**
     * Fill uses the non-stroking colour, which ink sets; text drawn afterwards sets its own colour
     * again.
     */
    private fun rect(x: Float, yBottom: Float, w: Float, h: Float, c: FloatArray) {
        val cs = cs!!
        ink(c)
        cs.addRect(x, yBottom, w, h)
        cs.fill()
    }

    // ---- Seitenumbruch-Steuerung ---------------------------------------------

    /** Aktuelle Schreibposition (Punkte von unten). */
    private var cursorY = 0f
    /**
     * Footer lines after wrapping; they are filled in init and stay the same for every page.
     */
    private var footerLines: List<String> = emptyList()
    private var footerTop = 0f
    private var bottomLimit = 0f

    /** Wird nach einem Seitenumbruch in [ensure] aufgerufen (z. B. Spaltenköpfe). */
    private var onNewPage: (() -> Unit)? = null

    /**
     * Wraps with a measuring lambda, so line breaks depend on the real glyph widths of the given
     * font and size.
     */
    private fun wrap(value: String, font: PDType0Font, size: Float, maxW: Float): List<String> =
        TextWrap.wrap(value, maxW) { width(it, font, size) }

    /** Verkleinert die Schrift in 0,25-pt-Schritten, bis der Text in [maxW] passt (nicht unter [min]). */
    private fun fit(value: String, font: PDType0Font, size: Float, maxW: Float, min: Float = 6f): Float {
        // Starting at 15 pt, each loop removes 0.25 pt while the text is too wide; the loop also
        // stops once s reaches min, so a text that is still too wide at min is drawn at min.
        var s = size
        while (s > min && width(value, font, s) > maxW) s -= 0.25f
        return s
    }

    /**
     * Beginnt eine neue Seite mit Fußzeile; die erste Seite bekommt den vollen
     * Rahmen, jede weitere einen schlanken Kopf.
     */
    private fun newPage() {
        // The previous page's stream must be closed before a new one is opened, because cs can
        // only point at one page at a time.
        cs?.close()
        val page = PDPage(PDRectangle.A4)
        pdf.addPage(page)
        this.page = page
        cs = PDPageContentStream(pdf, page)

        // The footer goes first so that every page has it, whatever comes after. The full frame is
        // drawn only when the new page is the document's only page.
        drawFooter()
        if (pdf.numberOfPages == 1) {
            firstPageFrame()
        } else {
            continuationHeader()
        }
    }

    /** Stellt sicher, dass [h] Punkte mehr Inhalt auf die Seite passen; sonst Umbruch. */
    private fun ensure(h: Float) {
        // Breaks when the block of height h would cross bottomLimit. The new page's header sets
        // cursorY again, and the hook can then draw things such as repeated column heads below it.
        // For example, with two footer lines bottomLimit is 25.51 + 16.4 + 25.51 = 67.42 pt.
        if (cursorY - h < bottomLimit) {
            newPage()
            onNewPage?.invoke()
        }
    }

    private fun drawFooter() {
        // Without footer lines not even the separator rule is drawn.
        if (footerLines.isEmpty()) return
        // The rule sits 3 pt above footerTop. The first baseline is one font size below footerTop,
        // and each later line is 8.2 pt lower, so the last baseline is always at 9 mm + 8.2 − 6.6
        // ≈ 27.11 pt, whatever the line count.
        line(left, footerTop + 3f, right, footerTop + 3f)
        var y = footerTop - FOOTER_SIZE
        for (l in footerLines) {
            drawCenter(cw / 2f + left, y, l, FOOTER_SIZE, reg(), muted)
            y -= FOOTER_LH
        }
    }

    /**
     * A letter uses its subject as it stands, even when empty, which draw then skips. The other
     * kinds fall back to the label title when the trimmed subject is empty.
     */
    private fun docTitle(): String =
        when (doc.kind) {
            TemplateKind.LETTER -> doc.subject
            else -> doc.subject.trim().ifEmpty { labels.title(doc.kind) }
        }

    /** Fortsetzungsseite: schlanker Kopf. */
    private fun continuationHeader() {
        // The sender name is shrunk to fit 55 % of the text width, leaving room for the
        // right-aligned title and number on the same baseline.
        val sender = doc.sender
        draw(left, t(14f), sender.name, fit(sender.name, bold(), 8.5f, cw * 0.55f), bold(), muted)
        val titleAndNumber = listOf(
            if (doc.kind == TemplateKind.LETTER) "" else labels.title(doc.kind),
            input.numberText,
        ).filter { it.isNotBlank() }.joinToString(" ")
        drawRight(right, t(14f), titleAndNumber, 8.5f, reg(), muted)
        line(left, t(16.5f), right, t(16.5f))
        // Content on continuation pages starts 24 mm from the top, below the 16.5 mm rule.
        cursorY = t(24f)
    }

    // ---- Erste Seite: Rahmen --------------------------------------------------

    private fun firstPageFrame() {
        // The info column is drawn before the title because its bottom edge decides how far down
        // the title must go.
        header()
        foldMarks()
        if (doc.kind != TemplateKind.RECEIPT) addressField()
        val infoBottom = infoBlock()
        // Titel bei 103,5 mm von oben, aber nicht über dem Ende der Infospalte.
        val yTitle = if (doc.kind == TemplateKind.RECEIPT) {
            t(56f)
        } else {
            // If the info column has many rows, its bottom minus 6 mm lies below 103.5 mm, and the
            // title moves down to stay clear of it.
            minOf(t(103.5f), infoBottom - mmToPoints(6f))
        }
        val title = docTitle()
        if (doc.kind == TemplateKind.LETTER) {
            // Brief: Betreff fett, über die volle Breite umbrochen.
            var y = yTitle
            // Subject lines are 14 pt apart, and the cursor ends 4 pt below the last one.
            for (ln in wrap(title, bold(), 10.5f, cw)) {
                draw(left, y, ln, 10.5f, bold())
                y -= 14f
            }
            cursorY = y - 4f
        } else {
            // The title is shrunk to fit 95 mm and drawn in the accent colour, and the body starts
            // 8 mm below it.
            draw(left, yTitle, title, fit(title, bold(), 15f, mmToPoints(95f)), bold(), accent)
            cursorY = yTitle - mmToPoints(8f)
        }
        // A receipt title sits at 56 mm, above the info column, so the body must also clear the
        // column's bottom edge.
        if (doc.kind == TemplateKind.RECEIPT) cursorY = minOf(cursorY, infoBottom - mmToPoints(8f))
    }

    private fun header() {
        val sender = doc.sender
        // Reading logoImage here triggers its lazy embedding on the first page only.
        val logo = logoImage
        var textW = cw
        if (logo != null) {
            val maxH = mmToPoints(24f)
            val maxW = mmToPoints(55f)
            // The logo is scaled to fit a 55 × 24 mm box with its aspect ratio kept. A 900 × 300
            // px logo gives s = min(155.9/900, 68.03/300) ≈ 0.173, so it becomes about 155.9 × 52
            // pt.
            val s = minOf(maxW / logo.width, maxH / logo.height)
            val w = logo.width * s
            val h = logo.height * s
            // The logo is right-aligned, with its top edge 11 mm from the top; the sender text
            // then gets the width left over minus a 6 mm gap.
            cs!!.drawImage(logo, right - w, t(11f) - h, w, h)
            textW = cw - w - mmToPoints(6f)
        }
        draw(left, t(19f), sender.name, fit(sender.name, bold(), 15f, textW, 9f), bold(), accent)
        var y = t(24.5f)
        val lines = mutableListOf<String>()
        if (sender.addition.isNotBlank()) lines.add(sender.addition.trim())
        lines.add(
            listOf(sender.street.trim(), sender.zipCity, DocFormat.countryLine(sender.countryCode, "DE", lang))
                .filter { it.isNotEmpty() }.joinToString(" · "),
        )
        val contact = listOf(sender.phone, sender.email, sender.web)
            .map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")
        if (contact.isNotEmpty()) lines.add(contact)
        // Blank entries are dropped and at most three lines are drawn, each 10 pt apart starting
        // at 24.5 mm from the top.
        for (l in lines.filter { it.isNotBlank() }.take(3)) {
            draw(left, y, l, fit(l, reg(), 8f, textW), reg(), muted)
            y -= 10f
        }
        line(left, t(38f), right, t(38f), accent, 0.8f)
    }

    /** Logo, auf höchstens 900 px Breite verkleinert; null, wenn keines da ist oder es nicht eingebettet werden kann. */
    private val logoImage: PDImageXObject? by lazy {
        // Images wider than 900 px are scaled down to 900 px with the height kept in proportion
        // and at least 1 px; 1800 × 600 becomes 900 × 300. Any failure while embedding yields
        // null, so the header then uses the full text width.
        input.logo?.let {
            try {
                val scaled = if (it.width > 900) {
                    Bitmap.createScaledBitmap(it, 900, (it.height * 900f / it.width).toInt().coerceAtLeast(1), true)
                } else it
                LosslessFactory.createFromImage(pdf, scaled)
            } catch (e: Throwable) {
                null
            }
        }
    }

    private fun foldMarks() {
        // Short marks at the left edge at 105 mm and 210 mm from the top; the third, at half the
        // 297 mm A4 height, is 2 mm longer.
        line(mmToPoints(4f), t(105f), mmToPoints(9f), t(105f), muted, 0.4f)
        line(mmToPoints(4f), t(210f), mmToPoints(9f), t(210f), muted, 0.4f)
        line(mmToPoints(4f), t(148.5f), mmToPoints(11f), t(148.5f), muted, 0.4f)
    }

    /**
     * The address block uses a usable width of 85 − 5 − 2 = 78 mm, about 221 pt.
     */
    private fun addressField() {
        val x = mmToPoints(25f)
        // Schreibbreite im Anschriftfeld.
        val w = mmToPoints(85f) - mmToPoints(5f) - mmToPoints(2f)

        // Rücksendezeile über der Anschrift, unterstrichen.
        val ret = doc.sender.returnLine()
        // The return line is shrunk down to 5 pt. Its underline lies 1.1 mm below the baseline and
        // is never longer than the field width.
        if (ret.isNotBlank()) {
            val s = fit(ret, reg(), 6.5f, w, 5f)
            draw(x, t(59.5f), ret, s, reg(), muted)
            line(x, t(60.6f), x + minOf(width(ret, reg(), s), w), t(60.6f), muted, 0.3f)
        }
        val r = doc.recipient
        val lines = listOf(
            r.name.trim(),
            r.addition.trim(),
            r.street.trim(),
            listOf(r.zip.trim(), r.city.trim()).filter { it.isNotEmpty() }.joinToString(" "),
            DocFormat.countryLine(r.countryCode, doc.sender.countryCode, lang),
        ).filter { it.isNotEmpty() }
        // Empty address parts are dropped, and up to six lines follow each other 4.23 mm apart,
        // each shrunk from 10 pt down to 7 pt if needed.
        var y = t(66.5f)
        for (l in lines.take(6)) {
            draw(x, y, l, fit(l, reg(), 10f, w, 7f))
            y -= mmToPoints(4.23f)
        }
    }

    /** Rechte Infospalte; liefert deren Unterkante. */
    private fun infoBlock(): Float {
        // Labels start at 125 mm and values at 158 mm; labels must fit 31 mm, and values may reach
        // 203 mm, that is 45 mm wide.
        val rows = infoRows()
        val lx = mmToPoints(125f)
        val vx = mmToPoints(158f)
        val maxW = mmToPoints(203f) - vx
        var y = t(53f)
        for ((label, value) in rows) {
            draw(lx, y, label, fit(label, reg(), 7.5f, vx - lx - mmToPoints(2f), 5.5f), reg(), muted)
            draw(vx, y, value, fit(value, reg(), 8.5f, maxW, 6f))
            y -= mmToPoints(4.2f)
        }
        // Returns the y position 4.2 mm below the last baseline; with no rows it is t(53f)
        // unchanged.
        return y
    }

    private fun infoRows(): List<Pair<String, String>> {
        // The row order is fixed: number, date (except for letters), customer number, the
        // kind-specific date, references, invoice buyer data, contact details, and for letters the
        // date last.
        val rows = mutableListOf<Pair<String, String>>()
        val s = doc.sender
        if (doc.kind.numbered) rows += labels.numberLabel(doc.kind) to input.numberText
        if (doc.kind != TemplateKind.LETTER) rows += labels.date to DocFormat.date(doc.date, lang)
        if (doc.customerNo.isNotBlank()) rows += labels.customerNo to doc.customerNo.trim()
        val serviceDate = doc.serviceDate
        when (doc.kind) {
            TemplateKind.INVOICE -> if (serviceDate != null) {
                val end = doc.serviceEnd
                // A period is shown only when an end date exists and differs from the start;
                // otherwise the single service date is shown.
                rows += if (end != null && end != serviceDate) {
                    labels.servicePeriod to "${DocFormat.date(serviceDate, lang)} – ${DocFormat.date(end, lang)}"
                } else labels.serviceDate to DocFormat.date(serviceDate, lang)
            }
            TemplateKind.DELIVERY, TemplateKind.ORDER ->
                if (serviceDate != null) rows += labels.deliveryDate to DocFormat.date(serviceDate, lang)
            TemplateKind.OFFER ->
                doc.validUntil?.let { rows += labels.validUntil to DocFormat.date(it, lang) }
            else -> Unit
        }
        if (doc.yourRef.isNotBlank()) rows += labels.yourRef to doc.yourRef.trim()
        doc.yourRefDate?.let { rows += labels.yourRefDate to DocFormat.date(it, lang) }
        if (doc.kind == TemplateKind.LETTER && doc.ourRef.isNotBlank()) {
            rows += labels.ourRef to doc.ourRef.trim()
        }
        if (doc.kind == TemplateKind.INVOICE) {
            if (doc.recipient.vatId.isNotBlank()) rows += labels.buyerVatId to doc.recipient.vatId.trim()
            if (doc.buyerReference.isNotBlank()) rows += labels.buyerReference to doc.buyerReference.trim()
        }
        if (s.contactName.isNotBlank()) rows += labels.contact to s.contactName.trim()
        if (s.phone.isNotBlank()) rows += labels.phone to s.phone.trim()
        if (s.email.isNotBlank()) rows += labels.email to s.email.trim()
        if (doc.kind == TemplateKind.LETTER) rows += labels.date to DocFormat.date(doc.date, lang)
        return rows
    }

    // ---- Fließtext & Formularbausteine ----------------------------------------

    /** Rendert Text als Absätze (eine ensure-Einheit pro Zeile). */
    private fun paragraph(value: String, size: Float = 9.5f, font: PDType0Font = reg(), c: FloatArray = text, after: Float = 4f) {
        // Blank text takes no space at all, not even the after gap.
        if (value.isBlank()) return
        val lh = size * 1.4f
        // Line height is 1.4 × size, and the baseline sits one size below the cursor; at 9.5 pt
        // that is 13.3 pt per line. Each line is checked by itself, so a paragraph can break
        // across pages, and empty wrapped lines still take their full height.
        for (ln in wrap(value.trim(), font, size, cw)) {
            ensure(lh)
            if (ln.isNotEmpty()) draw(left, cursorY - size, ln, size, font, c)
            cursorY -= lh
        }
        cursorY -= after
    }

    private fun gap(h: Float) {
        cursorY -= h
    }

    // ---- Positionstabelle ------------------------------------------------------

    private fun table() {
        // The VAT column appears only for standard VAT with prices shown, and without prices the
        // price columns are left out entirely.
        val showVatCol = doc.vatMode == VatMode.STANDARD && doc.pricesShown
        val cols = mutableListOf(
            Col(labels.colPos, mmToPoints(9f), false),
            Col(labels.colDescription, 0f, false), // bekommt den Rest
            Col(labels.colQty, mmToPoints(17f), true),
            Col(labels.colUnit, mmToPoints(14f), false),
        )
        if (doc.pricesShown) {
            cols.add(Col(labels.colUnitPrice, mmToPoints(25f), true))
            if (showVatCol) cols.add(Col(labels.colVat, mmToPoints(12f), true))
            cols.add(Col(labels.colTotal, mmToPoints(26f), true))
        }
        val fixed = cols.sumOf { it.width.toDouble() }.toFloat()
        // The description column gets what the fixed widths leave of cw. With all seven columns
        // the fixed widths add up to 103 mm, leaving 62 mm; without prices they add up to 40 mm,
        // leaving 125 mm.
        val widths = cols.map { if (it.width == 0f) cw - fixed else it.width }
        val xs = FloatArray(cols.size)
        var x = left
        for (i in cols.indices) {
            xs[i] = x
            x += widths[i]
        }
        val pad = mmToPoints(1.5f)

        // Draws the shaded header band with each title shrunk to its column width minus padding,
        // then moves the cursor below the band plus 1.2 mm.
        fun header(h: Float) {
            rect(left, cursorY - h, cw, h, fill)
            for (i in cols.indices) {
                val c = cols[i]
                val size = fit(c.title, bold(), 7.5f, widths[i] - 2 * pad, 5.5f)
                if (c.rightAlign) {
                    drawRight(xs[i] + widths[i] - pad, cursorY - mmToPoints(4.4f), c.title, size, bold(), muted)
                } else {
                    draw(xs[i] + pad, cursorY - mmToPoints(4.4f), c.title, size, bold(), muted)
                }
            }
            cursorY -= mmToPoints(1.2f) + h
        }

        val headerH = mmToPoints(6.5f)
        // Room is kept for the header plus 12 mm, so the header is never left alone at the bottom
        // of a page.
        ensure(mmToPoints(12f) + headerH)
        header(headerH)
        // From here on every page break redraws the column heads below the continuation header;
        // the hook is cleared after the last row.
        onNewPage = { header(headerH) }

        // Values that can't be parsed count as zero. A net amount precomputed in totals is taken
        // by the same index, and otherwise the line net is computed from quantity and price.
        Validation.usedItems(doc).forEachIndexed { idx, it ->
            val qty = Money.parse(it.qty) ?: BigDecimal.ZERO
            val price = Money.parse(it.price) ?: BigDecimal.ZERO
            // This relies on totals.lines being in the same order as usedItems.
            val net = input.totals.lines.getOrNull(idx)?.net ?: InvoiceCalc.lineNet(qty, price)
            val desc = it.description.trim().ifEmpty { "–" }
            val descLines = wrap(desc, reg(), 9f, widths[1] - 2 * pad)
            // Index 1 is an empty placeholder for the description, which is drawn line by line
            // apart from the other cells.
            val cells = mutableListOf(
                (idx + 1).toString(),
                "",
                DocFormat.number(qty, lang),
                labels.unit(it.unit),
            )
            if (doc.pricesShown) {
                cells += DocFormat.price(price, lang)
                if (showVatCol) cells += DocFormat.percent(BigDecimal(it.rate), lang)
                cells += DocFormat.money(net, lang)
            }

            // Platz für bis zu drei Beschreibungszeilen reservieren, bevor die Zeile beginnt.
            ensure(minOf(descLines.size, 3) * 11.6f + mmToPoints(2.4f))
            // For example, a five-line description first reserves 3 × 11.6 + 6.8 = 41.6 pt; lines
            // four and five each check 11.6 pt again, so the row may continue on the next page
            // under repeated column heads.
            cursorY -= mmToPoints(1f)
            descLines.forEachIndexed { li, ln ->
                if (li > 0) ensure(11.6f)
                val base = cursorY - 9f
                // Position, quantity, unit and the amounts appear only on the first description
                // line; each is shrunk to its column width down to 6 pt.
                if (li == 0) {
                    for (j in cells.indices) {
                        if (j == 1) continue
                        val tSize = fit(cells[j], reg(), 9f, widths[j] - 2 * pad, 6f)
                        if (cols[j].rightAlign) {
                            drawRight(xs[j] + widths[j] - pad, base, cells[j], tSize)
                        } else {
                            draw(xs[j] + pad, base, cells[j], tSize)
                        }
                    }
                }
                draw(xs[1] + pad, base, ln, 9f)
                cursorY -= 11.6f
            }
            cursorY -= mmToPoints(1f)
            // A thin rule 1 mm below the last description line separates the rows.
            line(left, cursorY, right, cursorY)
        }
        onNewPage = null
        cursorY -= mmToPoints(2f)
    }

    // ---- Summenblock -----------------------------------------------------------

    private fun totalsBlock() {
        // Each row is label, value and bold flag; a bold row gets a heavier rule above it and a
        // larger font.
        val t = input.totals
        val rows = mutableListOf<Triple<String, String, Boolean>>() // label, value, bold
        when (doc.vatMode) {
            VatMode.STANDARD -> {
                // Net amounts per rate are listed only when there is more than one VAT group, for
                // example 19 % and 7 %, which gives six rows: two net amounts, the net total, two
                // tax amounts and the gross total.
                if (t.groups.size > 1) {
                    for (g in t.groups) {
                        rows += Triple(labels.f(labels.netAtRate, DocFormat.percent(g.rate, lang)), DocFormat.money(g.basis, lang), false)
                    }
                }
                rows += Triple(labels.netTotal, DocFormat.money(t.net, lang), false)
                for (g in t.groups) {
                    rows += Triple(labels.f(labels.vatAtRate, DocFormat.percent(g.rate, lang)), DocFormat.money(g.tax, lang), false)
                }
                rows += Triple(labels.grossTotal, DocFormat.money(t.gross, lang), true)
            }
            VatMode.SMALL_BUSINESS -> {
                rows += Triple(labels.total, DocFormat.money(t.gross, lang), true)
            }
            VatMode.REVERSE_CHARGE -> {
                rows += Triple(labels.netTotal, DocFormat.money(t.net, lang), false)
                rows += Triple(labels.total, DocFormat.money(t.gross, lang), true)
            }
        }

        val rowH = mmToPoints(5f)
        // The whole block is checked at once, so the totals are never split across pages.
        ensure(rows.size * rowH + mmToPoints(6f))
        val lx = mmToPoints(112f)
        for ((label, value, bolded) in rows) {
            if (bolded) {
                // The rule is drawn 0.8 mm below the cursor, and the row is then pushed down 1.4
                // mm so the text clears it.
                line(lx, cursorY - mmToPoints(0.8f), right, cursorY - mmToPoints(0.8f), text, 0.6f)
                cursorY -= mmToPoints(1.4f)
            }
            val size = if (bolded) 10.5f else 9f
            val font = if (bolded) bold() else reg()
            // Labels start at 112 mm and shrink to fit 45 mm, and values are right-aligned 1.5 mm
            // inside the right margin.
            draw(lx, cursorY - size, label, fit(label, font, size, mmToPoints(45f)), font)
            drawRight(right - mmToPoints(1.5f), cursorY - size, value, size, font)
            cursorY -= rowH
        }
        cursorY -= mmToPoints(4f)
    }

    // ---- Seitenabschluss ------------------------------------------------------

    private fun signatureLine(label: String) {
        // The 24 mm checked here is exactly what the method uses: 16 mm of writing space above the
        // line plus 8 mm for the label.
        ensure(mmToPoints(24f))
        cursorY -= mmToPoints(16f)
        val y = cursorY
        line(left, y, left + mmToPoints(75f), y, text, 0.5f)
        draw(left, y - 9f, label, 7.5f, reg(), muted)
        cursorY -= mmToPoints(8f)
    }

    // ====================================================================================
    // Dokumenttypen
    // ====================================================================================

    fun write() {
        // Opening the first page draws the full frame and sets cursorY, which all body methods
        // start from.
        newPage()
        when (doc.kind) {
            TemplateKind.LETTER -> letter()
            TemplateKind.INVOICE,
            TemplateKind.DELIVERY,
            TemplateKind.ORDER,
            TemplateKind.OFFER,
            -> itemsDocument()
            TemplateKind.RECEIPT -> receipt()
        }
        // The last page's stream must be closed before pageNumbers, which opens its own append
        // stream on every page.
        cs?.close()
        cs = null
        pageNumbers()
    }

    /** Gemeinsames Grundgerüst: Einleitung, Tabelle, Summen, Fußtexte. */
    private fun itemsDocument() {
        // Totals appear only when prices are shown, and the VAT notes that follow depend on the
        // VAT mode.
        paragraph(doc.intro, after = mmToPoints(3f))
        table()
        if (doc.pricesShown) totalsBlock()

        when (doc.vatMode) {
            VatMode.STANDARD ->
                if (doc.exemptionNote.isNotBlank() && Validation.usedItems(doc).any { it.rate == 0 }) {
                    paragraph(doc.exemptionNote)
                }
            VatMode.SMALL_BUSINESS -> paragraph(labels.smallBusinessNote)
            VatMode.REVERSE_CHARGE -> paragraph(labels.reverseChargeNote, font = bold())
        }

        when (doc.kind) {
            TemplateKind.INVOICE -> paymentTexts()
            TemplateKind.OFFER -> doc.validUntil?.let {
                paragraph(labels.f(labels.offerValidity, DocFormat.date(it, lang)))
            }
            else -> Unit
        }
        paragraph(doc.notes)
        paragraph(doc.closing)
        if (doc.kind == TemplateKind.DELIVERY) {
            gap(mmToPoints(2f))
            paragraph(labels.deliveryReceived, size = 9f)
            signatureLine(labels.signatureLine)
        }
    }

    private fun paymentTexts() {
        val t = input.totals
        // With a positive number of payment days the due date is printed; zero, a negative or a
        // missing value prints the due-now text.
        val days = doc.paymentDaysInt()
        if (days != null && days > 0) {
            paragraph(labels.f(labels.dueBy, DocFormat.date(doc.dueDate(), lang)), after = 2f)
        } else {
            paragraph(labels.dueNow, after = 2f)
        }
        val skontoAmount = t.skonto
        val skontoDate = doc.skontoDate()
        val skontoPct = Money.parse(doc.skontoPercent)
        // The discount text needs all three values. The amount payable after discount falls back
        // to the gross total when totals doesn't provide one.
        if (skontoAmount != null && skontoDate != null && skontoPct != null) {
            paragraph(
                labels.f(
                    labels.skonto,
                    DocFormat.date(skontoDate, lang),
                    DocFormat.percent(skontoPct, lang),
                    DocFormat.money(skontoAmount, lang),
                    DocFormat.money(t.payableWithSkonto ?: t.gross, lang),
                ),
                after = 2f,
            )
        }
        val s = doc.sender
        // Without an IBAN no bank line is printed, and only a 2 pt gap is left.
        if (s.iban.isNotBlank()) {
            val bank = listOf(
                s.bankName.trim(),
                "IBAN ${Iban.format(s.iban)}",
                if (s.bic.isNotBlank()) "BIC ${s.bic.trim()}" else "",
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            paragraph(labels.f(labels.bank, bank))
        } else gap(2f)
    }

    // ---- Quittung --------------------------------------------------------------

    private fun receipt() {
        // An amount that can't be parsed is treated as zero, and receiptSplit derives net and tax
        // from it using the receipt rate and VAT mode.
        val gross = Money.parse(doc.amount) ?: BigDecimal.ZERO
        val (net, vat) = InvoiceCalc.receiptSplit(gross, doc.receiptRate, doc.vatMode)

        // The boxed part moves the cursor directly without ensure, so it stays on the current page
        // and one rectangle from top down to cursorY can enclose it.
        val top = cursorY
        // Betrag groß und in Akzentfarbe.
        val pad = mmToPoints(5f)
        cursorY -= mmToPoints(6f)
        draw(left + pad, cursorY - 8f, labels.receiptAmount, 8f, reg(), muted)
        cursorY -= mmToPoints(5f)
        draw(left + pad, cursorY - 16f, DocFormat.money(gross, lang), 16f, bold(), accent)
        cursorY -= mmToPoints(9f)

        // The VAT line is the small-business note, or the included-VAT text for standard VAT with
        // a rate above zero; in all other cases nothing is drawn.
        val mwst = when {
            doc.vatMode == VatMode.SMALL_BUSINESS -> labels.smallBusinessNote
            doc.receiptRate > 0 && doc.vatMode == VatMode.STANDARD ->
                labels.f(labels.receiptIncludesVat, DocFormat.percent(BigDecimal(doc.receiptRate), lang), DocFormat.money(vat, lang), DocFormat.money(net, lang))
            else -> ""
        }
        val innerW = cw - mmToPoints(10f)
        wrap(mwst, reg(), 8.5f, innerW).forEach {
            draw(left + pad, cursorY - 8.5f, it, 8.5f, reg(), muted)
            cursorY -= 12f
        }
        cursorY -= mmToPoints(3f)

        val r = doc.recipient
        val rows = listOf(
            labels.receiptFrom to listOf(
                r.name.trim(), r.addition.trim(), r.street.trim(),
                listOf(r.zip.trim(), r.city.trim()).filter { it.isNotEmpty() }.joinToString(" "),
            ).filter { it.isNotEmpty() }.joinToString(", "),
            labels.receiptPurpose to doc.purpose.trim(),
            labels.receiptPlaceDate to
                listOf(doc.place.trim(), DocFormat.date(doc.date, lang)).filter { it.isNotEmpty() }.joinToString(", "),
        )
        for ((label, value) in rows) {
            draw(left + pad, cursorY - 8f, label, 8f, reg(), muted)
            cursorY -= mmToPoints(4.2f)
            // Each value wraps at the box's inner width, with 5 mm padding on both sides; an empty
            // value shows a dash so the row keeps its height.
            for (ln in wrap(value.ifEmpty { "–" }, reg(), 10f, innerW)) {
                draw(left + pad, cursorY - 10f, ln, 10f)
                cursorY -= 13.5f
            }
            cursorY -= mmToPoints(2.5f)
        }

        // Rahmen erst nach tatsächlichem Umfang ziehen.
        cursorY -= mmToPoints(2f)
        // The frame height is top − cursorY, measured only now that the content has been laid out.
        val cs = cs!!
        cs.setStrokingColor(rule[0], rule[1], rule[2])
        cs.setLineWidth(0.8f)
        cs.addRect(left, cursorY, cw, top - cursorY)
        cs.stroke()
        cursorY -= mmToPoints(4f)

        paragraph(doc.notes)
        signatureLine(labels.receiptSignature)
    }

    // ---- Brief ----------------------------------------------------------------

    private fun letter() {
        // The salutation and body wrap at 10 pt with 10 pt after each.
        gap(mmToPoints(4f))
        paragraph(doc.salutation, 10f, after = 10f)
        paragraph(doc.body, 10f, after = 10f)
        val closing = doc.closing.trim()
        val signOff = listOf(doc.signer.trim(), doc.signerTitle.trim()).filter { it.isNotEmpty() }
        // Grußformel mit Unterschrift am Block halten.
        ensure(mmToPoints(30f))
        paragraph(closing, 10f, after = 0f)
        cursorY -= mmToPoints(15f) // Platz für die Unterschrift
        // Each signer line is its own paragraph with no gap, so name and title stack directly.
        signOff.forEach { paragraph(it, 10f, after = 0f) }
    }

    // ---- Seitenzahlen ---------------------------------------------------------

    private fun pageNumbers() {
        // Runs after all pages exist, so the total count is final. Each page gets an appended
        // stream with compression and a reset graphics context, which is assigned to cs only while
        // this page is stamped.
        val total = pdf.numberOfPages
        for (i in 0 until total) {
            val page = pdf.getPage(i)
            PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
                cs = stream
                // The number is right-aligned 4.5 mm above footerTop, just above the footer's
                // separator rule; i + 1 makes the count start at 1.
                drawRight(right, footerTop + mmToPoints(4.5f), labels.f(labels.page, i + 1, total), 7.5f, reg(), muted)
            }
        }
        cs = null
    }

    /**
     * A width of 0 marks the column that receives the remaining width.
     */
    private class Col(val title: String, val width: Float, val rightAlign: Boolean)

    private companion object {
        /**
         * Font size and line height of the footer text, used both for drawing and for working out
         * the footer's reserved height.
         */
        const val FOOTER_SIZE = 6.6f
        const val FOOTER_LH = 8.2f
    }

    /**
     * The block comes after the fonts and cw initialisers because Kotlin runs them in source order
     * and wrapping needs both.
     */
    init {
        // Blank footer entries are dropped, and each remaining one wraps at the full text width.
        footerLines = input.footer.filter { it.isNotBlank() }
            .flatMap { wrap(it, reg(), FOOTER_SIZE, cw) }
        // The footer starts 9 mm above the page edge plus 8.2 pt per line, and content must stay
        // another 9 mm above it; with three lines footerTop is 50.11 pt and bottomLimit is 75.62
        // pt.
        footerTop = mmToPoints(9f) + footerLines.size * FOOTER_LH
        bottomLimit = footerTop + mmToPoints(9f)
    }
}
