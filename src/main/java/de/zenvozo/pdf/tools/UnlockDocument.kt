/*
 * Decrypts the opened PDF into a fresh temp file using the password held in pwState. On success it
 * stores that file in resultState and opens the SAF save dialog with a suggested name. Every other
 * unlock outcome sets a localized message instead.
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

/** Entschlüsselt das geöffnete Dokument und startet das Speichern über SAF. */
suspend fun Busy.unlockDocument(
    context: Context,
    src: ToolInput,
    pwState: MutableState<String>,
    resultState: MutableState<File?>,
    save: ManagedActivityResultLauncher<String, Uri?>,
    messageState: MutableState<String?>,
) {
    val out = Saf.tempFile(context)
    // The when covers all four results; out is only handed on in the Ok branch.
    when (PdfOps.unlock(src.file, pwState.value, out)) {
        PdfOps.UnlockResult.Ok -> {
            resultState.value = out
            // The message reset and the launcher call run on the main dispatcher.
            withContext(Dispatchers.Main) {
                messageState.value = null
                // The suggested name is built by Saf.withSuffix from the source name and a space
                // plus the localized suffix.
                save.launch(
                    Saf.withSuffix(
                        src.name,
                        " " + context.getString(R.string.tl_unlocked_suffix),
                    ),
                )
            }
        }
        PdfOps.UnlockResult.WrongPassword ->
            messageState.value = context.getString(R.string.tl_wrong_pw)
        PdfOps.UnlockResult.NeedOwner ->
            messageState.value = context.getString(R.string.tl_need_owner)
        PdfOps.UnlockResult.NotProtected ->
            messageState.value = context.getString(R.string.tl_not_protected)
    }
}
