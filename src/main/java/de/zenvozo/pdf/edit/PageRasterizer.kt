/*
 * Works as a suspend job taking Busy: it rasterizes one page of the working file and swaps the
 * result in as the document's new working file.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PageRasterizer(
    private val context: Context,
    private val doc: Doc,
    private val pg: Int,
) : suspend (Busy) -> Unit {
    override suspend fun invoke(busy: Busy) {
        val file = PdfOps.rasterizePages(context, doc.work, setOf(pg))
        // The swap runs on the main dispatcher, only after rasterizePages has returned.
        withContext(Dispatchers.Main) { doc.replaceWork(file) }
    }
}
