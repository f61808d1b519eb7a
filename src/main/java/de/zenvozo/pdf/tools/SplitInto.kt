package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy

/** Split worker: one PDF per page group, written into the picked folder; returns how many were saved. */
suspend fun Busy.splitInto(context: Context, src: ToolInput, groups: List<List<Int>>, tree: Uri): Int {
    val parts = PdfOps.split(context, src.file, groups) { d, t -> step(d, t) }
    try {
        // Numbered after the source, e.g. "report_1.pdf", "report_2.pdf", in group order.
        parts.forEachIndexed { i, f ->
            Saf.writeToTree(context, tree, Saf.withSuffix(src.name, "_${i + 1}"), "application/pdf", f)
        }
    } finally {
        parts.forEach { it.delete() }
    }
    return parts.size
}
