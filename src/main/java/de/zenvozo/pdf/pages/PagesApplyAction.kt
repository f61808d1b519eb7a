/*
 * Replaces the document's working file with the output, then calls the back callback.
 */
package de.zenvozo.pdf.pages

import de.zenvozo.pdf.viewer.Doc
import java.io.File

internal class PagesApplyAction(
    private val doc: Doc,
    private val out: File,
    private val onBack: () -> Unit,
) {
    fun execute() {
        doc.replaceWork(out)
        onBack()
    }
}
