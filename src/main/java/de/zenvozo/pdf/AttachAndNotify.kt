/*
 * Attaches a picked file to the document: PdfOps.attach writes a new copy from doc.work, then the
 * Doc swap and the toast happen on the main thread.
 */
package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Embeds the chosen file into the work copy and swaps the new one in. */
suspend fun Busy.attachAndNotify(
    context: Context,
    uri: Uri,
    doc: Doc,
    toast: (String) -> Unit,
) {
    val name = Saf.displayName(context, uri)
    val out = PdfOps.attach(
        context,
        doc.work,
        uri,
        name,
        context.contentResolver.getType(uri),
    )
    // Only the swap and the toast switch to Main; the attach above runs on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        doc.replaceWork(out)
        toast(context.getString(R.string.vw_attached, name))
    }
}
