/*
 * Renders a company signature block into a bitmap. render takes the place line, company name, a
 * stamp image and a signature bitmap, then draws the employee name and title under a rule. When no
 * stamp is passed, render falls back to textStamp, which draws the company address inside a
 * rounded border. Fonts for every text line come from EditorFonts.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import de.zenvozo.pdf.company.CompanyData
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * Renders the company block: place line, company name, stamp, signature and
 * the signing employee's name and title.
 */
object CompanyBlock {

    fun dateLine(city: String, date: LocalDate = LocalDate.now()): String {
        val d = date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        // A blank city returns only the date in dd.MM.yyyy form; otherwise the city comes first,
        // followed by a comma and a space.
        return if (city.isBlank()) d else "$city, $d"
    }

    /** Generated stamp image from company data (address block in a rounded border). */
    fun textStamp(context: Context, data: CompanyData, color: Int = Color.rgb(26, 63, 168)): Bitmap {
        val c = data.company
        // Blank fields are dropped, and zip and city share one line, so the stamp has zero to four
        // lines.
        val lines = listOf(
            c.name,
            c.street,
            listOf(c.zip, c.city).filter { it.isNotBlank() }.joinToString(" "),
            c.phone,
        ).filter { it.isNotBlank() }
        val lineH = 84
        val pad = 40
        val w = 760
        // Four lines give 80 + 4 * 84 = 416 px; no lines leave an empty 80 px frame.
        val h = pad * 2 + lines.size * lineH
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 8f
            this.color = color
        }
        // The 8 px stroke is centred on the rectangle edge, so the 6 px inset keeps it inside the
        // bitmap.
        canvas.drawRoundRect(RectF(6f, 6f, w - 6f, h - 6f), 30f, 30f, border)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textAlign = Paint.Align.CENTER
        }
        lines.forEachIndexed { i, line ->
            text.typeface = EditorFonts.get(context, isBold = i == 0)
            text.textSize = if (i == 0) 66f else 54f
            // Shrinks in 2 px steps until the line fits 700 px or the size reaches 20; a very long
            // line can still overflow at that floor.
            while (text.measureText(line) > w - 60 && text.textSize > 20f) text.textSize -= 2
            // The first baseline lands at 40 + 84 - 14 = 110.
            canvas.drawText(line, w / 2f, pad + (i + 1) * lineH - 14f, text)
        }
        return bmp
    }

    /**
     * Composites the block: place/date line, company name, stamp, and right of
     * the stamp the signature above a signing block with the employee's name
     * and title.
     */
    fun render(
        context: Context,
        data: CompanyData,
        stamp: Bitmap?,
        signature: Bitmap,
        place: String,
    ): Bitmap {
        val emp = data.employee
        val authority = emp.authorityPrefix ?: ""
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(17, 17, 17) }

        val stampSrc = stamp ?: textStamp(context, data)
        // Scales the stamp to 520 px wide and keeps its aspect; max(1, …) guards against zero
        // width.
        val stampH = 520f * stampSrc.height / max(1, stampSrc.width)
        // Fits the signature to 760 px wide, capped at 260 px high, e.g. 800x200 gives 190 high
        // and 760 wide.
        val sigH = min(260f, 760f * signature.height / max(1, signature.width))
        val sigW = sigH * signature.width / max(1, signature.height)

        val headerH = 200f
        val gap = 30f
        // A square stamp (520) against that signature column (190 + 166 = 356) gives 520 + 230 =
        // 750 px.
        val totalH = max(stampH, sigH + gap + 60 + 56 + 20) + headerH + gap
        val w = 1500
        val out = Bitmap.createBitmap(w, totalH.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // header
        ink.typeface = EditorFonts.get(context, isBold = false)
        ink.textSize = 52f
        canvas.drawText(place, 10f, 60f, ink)
        ink.typeface = EditorFonts.get(context, isBold = true)
        ink.textSize = 56f
        canvas.drawText(data.company.name, 10f, 150f, ink)

        // stamp (left)
        val higher = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(stampSrc, null, RectF(10f, 200f, 10f + 520f, 200f + stampH), higher)

        // signature + signing block (right of the stamp)
        val x0 = 580f
        val right = w - 20f
        ink.typeface = EditorFonts.get(context, isBold = false)
        ink.textSize = 50f
        val authW = if (authority.isNotEmpty()) {
            // The authority prefix sits at three quarters of the signature height, and the
            // signature shifts right by its width plus 24.
            canvas.drawText(authority, x0, 200f + sigH * 0.75f, ink)
            ink.measureText(authority) + 24f
        } else 0f
        val sigLeft = x0 + authW
        canvas.drawBitmap(signature, null, RectF(sigLeft, 200f, sigLeft + sigW, 200f + sigH), higher)
        // The rule runs 16 px below the signature, from x0 to 20 px before the right edge; the
        // name and optional grey title follow 64 and 120 px below it.
        val ruleY = 200f + sigH + 16f
        val rule = Paint().apply { color = Color.rgb(60, 60, 60); strokeWidth = 3f }
        canvas.drawLine(x0, ruleY, right, ruleY, rule)
        ink.textSize = 48f
        canvas.drawText(emp.name, x0, ruleY + 64f, ink)
        if (emp.title.isNotBlank()) {
            ink.textSize = 42f
            ink.color = Color.rgb(70, 70, 70)
            canvas.drawText(emp.title, x0, ruleY + 120f, ink)
        }
        return out
    }
}
