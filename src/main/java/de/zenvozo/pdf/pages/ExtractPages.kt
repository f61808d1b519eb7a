/*
 * Builds a new PDF from the given page specs out of the working copy, stores it in shared state
 * and then opens the save launcher for it.
 */
package de.zenvozo.pdf.pages

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun extractPages(
    context: Context, doc: Doc, specs: List<PageSpec>, extractFile: MutableState<File?>,
    saveExtract: ManagedActivityResultLauncher<String, Uri?>, busy: Busy,
) {
    val out = PdfOps.editPages(context, doc.work, specs) { p, t -> busy.step(p, t) }
    // The file is stored before the launcher opens, so the state already holds it when saving
    // starts.
    extractFile.value = out
    withContext(Dispatchers.Main) { extractLaunch(saveExtract, doc, context) }
}
