package de.zenvozo.pdf.viewer

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes [doc] to [target] with its protection re-applied; [seal], when given, signs the exported
 * file first. A copy becomes the document's new location and name.
 */
internal suspend fun saveDocument(
    context: Context,
    doc: Doc,
    target: Uri,
    asCopy: Boolean,
    seal: (suspend (Context, File, File) -> Unit)?,
) {
    val export = DocSession.exportFile(context, doc)
    // The seal goes on last: it signs the bytes exactly as they are written out.
    val out = if (seal != null) Saf.tempFile(context).also { seal(context, export, it) } else export
    try {
        Saf.writeTo(context, out, target)
    } finally {
        // Only temporary exports are removed, never the working file itself.
        if (out != doc.work) out.delete()
        if (export != doc.work) export.delete()
    }
    val name = if (asCopy) Saf.displayName(context, target) else null
    withContext(Dispatchers.Main) { doc.markSaved(if (asCopy) target else null, name) }
}
