package de.zenvozo.pdf.edit

import android.content.Context
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.viewer.Doc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the editor's items into the document (annotations, or page content in flatten mode),
 * swaps the result in as the working file and closes. With no items there is nothing to write.
 */
internal fun editorApply(state: EditorState, busy: Busy, context: Context, toast: (String) -> Unit, doc: Doc, onClose: () -> Unit) {
    if (state.items.isEmpty()) { onClose(); return }
    val items = state.items.toList()
    val flatten = Prefs.annotationSaveMode == "flatten"
    busy.run(context.getString(R.string.working), { toast(it.userMessage()) }) {
        // The app's name stands as the annotations' author (/T): the app keeps no user name.
        val out = PdfItemWriter.apply(context, doc.work, items, flatten, context.getString(R.string.app_name))
        withContext(Dispatchers.Main) { replaceDocument(state, doc, out, onClose) }
    }
}

/** The text box a [TextSpec] describes in [rect], grown downwards to fit its lines. */
internal fun TextSpec.toItem(id: Long, page: Int, rect: RectN, pageHeightPt: Float): TextItem {
    val need = text.lines().size * size * 1.3f / pageHeightPt
    val r = rect.norm()
    return TextItem(id, page, RectN(r.l, r.t, r.r, r.t + maxOf(r.h, need)), text, size, color, bold, align)
}
