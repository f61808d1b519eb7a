package de.zenvozo.pdf.pages

import android.content.Context
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.viewer.Doc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Apply: writes the page list into a new working file, which replaces the document's, then leaves. */
internal fun pagesScreenApply(
    entries: List<Entry>, toast: (String) -> Unit, context: Context, busy: Busy, doc: Doc, onBack: () -> Unit,
) {
    // Copied now, so later edits during the run don't change what is written.
    val specs = entries.map { it.spec }
    busy.run(context.getString(R.string.working), { toast(context.getString(R.string.err_generic, it.userMessage())) }) {
        val out = PdfOps.editPages(context, doc.work, specs, ::step)
        // Observers of doc.version and the navigation both belong to the main thread.
        withContext(Dispatchers.Main) { PagesApplyAction(doc, out, onBack).execute() }
    }
}
