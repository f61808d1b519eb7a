package de.zenvozo.pdf.templates

import android.content.Context
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import de.zenvozo.pdf.core.Saf
import java.io.File
import java.io.IOException

/**
 * Export builder for template documents: plain PDF, ZUGFeRD PDF with the
 * embedded CII XML via the shared [PdfA3] layer, or the CII XML alone.
 */
object TemplateExport {

    fun build(
        context: Context,
        input: RenderInput,
        type: ExportType,
    ): File {
        val out = Saf.tempFile(context, type.ext)
        val title = documentTitle(input)
        val seller = input.doc.sender.name.trim()
        when (type) {
            ExportType.CII -> {
                out.writeText(
                    CiiXml.build(
                        input.doc,
                        input.totals,
                        TemplateTexts.ciiTexts(input.labels, input.doc),
                    ),
                    Charsets.UTF_8,
                )
            }
            ExportType.PDF -> {
                PdfLayout.render(input).use { doc ->
                    PdfA3.basicInfo(doc, title, seller) // document info only, no PDF/A-3 conversion
                    doc.save(out)
                }
            }
            ExportType.ZUGFERD -> {
                PdfLayout.render(input).use { doc ->
                    val cii = CiiXml.build(
                        input.doc,
                        input.totals,
                        TemplateTexts.ciiTexts(input.labels, input.doc),
                    ).toByteArray(Charsets.UTF_8)
                    // Converts to PDF/A-3 and embeds the CII XML.
                    PdfA3.convert(doc, title, seller, cii)
                    doc.save(out)
                }
            }
        }
        return out
    }

    /**
     * Builds [input] (a document of [kind]) as [type], writes it to the picked [uri] and returns
     * what the done dialog shows, with the name the picker gave the file.
     */
    fun export(
        context: Context,
        kind: TemplateKind,
        type: ExportType,
        uri: Uri,
        input: RenderInput,
    ): ExportDone {
        val file = build(context, input, type)
        Saf.writeTo(context, file, uri)
        return ExportDone(uri, file, type, Saf.displayName(context, uri))
    }

    /** Document title used for the PDF metadata and the file name. */
    fun documentTitle(input: RenderInput): String {
        val subject = if (input.doc.kind == TemplateKind.LETTER) {
            input.doc.subject.trim().ifEmpty { input.doc.recipient.name.trim() }
        } else {
            input.labels.title(input.doc.kind)
        }
        val number = input.doc.number
        // Blank parts are dropped, so a letter with an empty subject and number yields the
        // recipient name alone. "Document" is used only when all parts are blank.
        return listOf(subject, number)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifEmpty { "Document" }
    }

    /** Safe export file name built from the document title and the export type. */
    fun fileName(input: RenderInput, type: ExportType): String {
        val title = documentTitle(input).replace(' ', '_')
        // The suffix keeps the ZUGFeRD file name apart from the plain PDF name.
        val suffix = if (type == ExportType.ZUGFERD) "_ZUGFeRD" else ""
        return Saf.safeFileName(title + suffix) + "." + type.ext
    }

    /** Rendered page bitmap with the total page count and the index of the page shown. */
    class Preview(val bitmap: Bitmap, val pageCount: Int, val page: Int)

    @Throws(IOException::class)
    fun preview(
        context: Context,
        input: RenderInput,
        pageIndex: Int,
        widthPx: Int,
    ): Preview {
        val dir = Saf.workDir(context, "tpl_preview")
        /**
         * nanoTime keeps successive preview files apart in the shared work directory.
         */
        val tmp = File(dir, "p_" + System.nanoTime() + ".pdf")
        try {
            PdfLayout.render(input).use { it.save(tmp) }
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val count = renderer.pageCount
                    // Clamps the requested page. For example, index 7 of a 3-page document shows
                    // page 2. With no pages, the upper bound stays 0 instead of -1.
                    val index = pageIndex.coerceIn(0, (count - 1).coerceAtLeast(0))
                    renderer.openPage(index).use { page ->
                        val width = widthPx.coerceIn(400, 2000)
                        // Keeps the page aspect ratio: width 800 on a 595×842 page gives height
                        // 1132. The height is at least 1 so the bitmap can be created.
                        val height = (width.toFloat() * page.height / page.width)
                            .toInt()
                            .coerceAtLeast(1)
                        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // A new ARGB_8888 bitmap is transparent, so filling it white gives pages
                        // without their own background a white sheet.
                        bmp.eraseColor(0xFFFFFFFF.toInt())
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        return Preview(bmp, count, index)
                    }
                }
            }
        } finally {
            // Runs after the return as well. The bitmap is filled by then, so the temporary PDF is
            // no longer needed.
            tmp.delete()
        }
    }
}
