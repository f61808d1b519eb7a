/*
 * Busy task that copies a finished temp file to the chosen URI, toasts the saved display name,
 * then opens that URI with the user password on the main thread.
 */
package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.ui.Busy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LockScreenSave(
    private val context: Context,
    private val file: File,
    private val uri: Uri,
    private val toast: (String) -> Unit,
    private val onOpen: (Uri, String) -> Unit,
    private val userPw: MutableState<String>,
) : suspend (Busy) -> Unit {
    override suspend operator fun invoke(busy: Busy) {
        Saf.writeTo(context, file, uri)
        val name = Saf.displayName(context, uri)
        toast(context.getString(R.string.saved_to, name))
        // userPw is read when this line runs, not when the task was built.
        withContext(Dispatchers.Main) { onOpen(uri, userPw.value) }
    }
}
