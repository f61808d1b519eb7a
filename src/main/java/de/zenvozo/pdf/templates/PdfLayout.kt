package de.zenvozo.pdf.templates

import com.tom_roush.pdfbox.pdmodel.PDDocument

/**
 * Einstieg: rendert einen [RenderInput] zu einem (noch nicht gespeicherten)
 * [PDDocument]. **Der Aufrufer muss das Dokument schliessen.**
 */
object PdfLayout {

    fun render(input: RenderInput): PDDocument {
        val doc = PDDocument()
        // On success the caller owns the document. On any failure it is closed before rethrowing.
        return try {
            Writer(doc, input).write()
            doc
        } catch (e: Throwable) {
            doc.close(); throw e
        }
    }
}
