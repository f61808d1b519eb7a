/*
 * Builds test PDFs with PDFBox. Each text is drawn in 24 pt Helvetica on its own A4 page, and the
 * title and a one-field AcroForm on page 0 are optional. The document is saved to the cache. If
 * either password is asked for, the saved file is encrypted into a second file through
 * PdfOps.protect, and that second file is returned instead.
 */
package de.zenvozo.pdf.viewer

import android.content.Context
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField
import de.zenvozo.pdf.pdf.PdfOps
import java.io.File

/** A PDF in the app's cache: one A4 page per text, an optional title and text form field,
 *  encrypted when [user] or [owner] is given. */
internal fun testPdf(ctx: Context, name: String, texts: List<String>, title: String? = null, form: Boolean = false,
                     user: String? = null, owner: String = ""): File {
    val f = File(ctx.cacheDir, name)
    PDDocument().use { doc ->
        texts.forEach { t ->
            val page = PDPage(PDRectangle.A4).also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 24f); cs.newLineAtOffset(72f, 700f); cs.showText(t); cs.endText()
            }
        }
        title?.let { doc.documentInformation.title = it }
        if (form) {
            // The form needs at least one text, since its widget goes on page 0. The default
            // appearance refers to /Helv, so that font name must be in the form's default
            // resources.
            val acro = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
            acro.defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
            acro.defaultAppearance = "/Helv 12 Tf 0 g"
            val field = PDTextField(acro).apply { partialName = "name" }
            val w = field.widgets[0]
            w.rectangle = PDRectangle(72f, 600f, 200f, 20f); w.page = doc.getPage(0)
            // Replaces the page's annotation list with just this widget, so the field is visible
            // and clickable on page 0.
            doc.getPage(0).annotations = listOf(w)
            acro.fields.add(field); field.value = "Alice"
        }
        doc.save(f)
    }
    // An owner password alone still encrypts. For example, owner = "o" with user = null is
    // protected with an empty open password.
    if (user == null && owner.isEmpty()) return f
    // The plain file stays in place, and the encrypted copy gets a "locked-" prefix next to it.
    val out = File(ctx.cacheDir, "locked-$name")
    // Printing and copying are allowed but modifying is not, and the rules tests rely on that to
    // tell user from owner access.
    PdfOps.protect(f, out, owner, user ?: "", allowPrint = true, allowCopy = true, allowModify = false)
    return out
}
