package de.zenvozo.pdf

import android.content.Context
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the document info into a new copy, then swaps it in on the main thread. */
suspend fun Busy.setInfoAndReplace(
    context: Context,
    doc: Doc,
    values: List<String>,
) {
    // values must hold at least four entries, passed to setInfo in list order; fewer throws
    // IndexOutOfBoundsException.
    val out = PdfOps.setInfo(
        context,
        doc.work,
        values[0],
        values[1],
        values[2],
        values[3],
    )
    // If setInfo throws, this is never reached and doc keeps its current work file.
    withContext(Dispatchers.Main) { doc.replaceWork(out) }
}
