package de.zenvozo.pdf.edit

import de.zenvozo.pdf.viewer.Doc
import java.io.File

/** Replace the working document: drop the pending items, swap the Doc's
 *  working file to [out], then run [after]. */
internal fun replaceDocument(state: EditorState, doc: Doc, out: File, after: () -> Unit) {
    // Items are cleared before the swap so that none outlive the old working file.
    state.items.clear()
    doc.replaceWork(out)
    after()
}
