package de.zenvozo.pdf.pdf

import android.content.Context
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import de.zenvozo.pdf.PdfApp
import java.io.File
import java.io.FileOutputStream

/**
 * TrueType fonts for the PDF-writing paths, loaded as PDType0Font. Font files live
 * in assets/fonts and are extracted to filesDir on first use.
 */
object Fonts {

    private fun file(ctx: Context, name: String): File {
        val f = File(ctx.filesDir, "fonts/$name")
        // The copy goes to a side file that is renamed only once complete, so an interrupted
        // earlier copy never leaves a partial font under the real name; a zero-length file counts
        // as missing.
        if (!f.exists() || f.length() == 0L) {
            f.parentFile?.mkdirs()
            val part = File(f.path + ".part")
            ctx.assets.open("fonts/$name").use { ins -> FileOutputStream(part).use { ins.copyTo(it) } }
            part.renameTo(f)
        }
        return f
    }

    fun regular(doc: PDDocument, context: Context = PdfApp.instance): PDType0Font =
        PDType0Font.load(doc, file(context, "NotoSans-Regular.ttf"))

    fun bold(doc: PDDocument, context: Context = PdfApp.instance): PDType0Font =
        PDType0Font.load(doc, file(context, "NotoSans-Bold.ttf"))

    /** Replace glyphs the font can't encode so encoding never throws; tabs become four spaces. */
    fun safe(font: PDType0Font, text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val s = String(Character.toChars(cp))
            // Each code point is tried on its own; any throwable marks it as unencodable.
            val ok = try { font.encode(s); true } catch (e: Throwable) { false }
            // An unencodable tab (code point 9) becomes four spaces; anything else unencodable
            // becomes "?".
            append(if (ok) s else (if (cp == 9) "    " else "?"))
            // Step by char count so a surrogate pair is handled as one code point.
            i += Character.charCount(cp)
        }
    }

    /** Text width in points; falls back to half the size per char if measuring fails. */
    fun width(font: PDType0Font, text: String, size: Float): Float {
        return try {
            // Glyph widths are in 1/1000 of the font size, e.g. 500 at size 12 gives 6 points.
            font.getStringWidth(safe(font, text)) / 1000f * size
        } catch (e: Throwable) {
            text.length * size * 0.5f
        }
    }

    /**
     * Fonts load lazily, so each one is embedded in doc only when first used, and at most once per
     * Set.
     */
    class Set(private val doc: PDDocument, private val context: Context = PdfApp.instance) {
        val regular: PDType0Font by lazy { Fonts.regular(doc, context) }
        val bold: PDType0Font by lazy { Fonts.bold(doc, context) }
        fun of(isBold: Boolean): PDType0Font = if (isBold) bold else regular
    }
}
