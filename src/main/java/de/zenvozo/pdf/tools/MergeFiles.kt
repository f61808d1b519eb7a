/*
 * Merges PDFs into a temporary file while forwarding progress to busy, stores that file in result,
 * then launches the save request on the main thread.
 */
package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background merge worker: writes a temp file, then asks where to save it. */
internal suspend fun mergeFiles(
    busy: Busy,
    context: Context,
    inputs: List<File>,
    result: MutableState<File?>,
    save: ManagedActivityResultLauncher<String, Uri?>,
) {
    val temp = Saf.tempFile(context)
    PdfOps.merge(inputs, temp) { d, t -> busy.step(d, t) }
    // Set before launching, so the file is already in result when the save request starts.
    result.value = temp
    // Only the launch is moved to Dispatchers.Main; the merge above runs on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        save.launch(context.getString(R.string.tl_merged_name))
    }
}
