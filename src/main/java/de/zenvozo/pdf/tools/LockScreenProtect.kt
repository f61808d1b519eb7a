/*
 * Busy task that writes a protected copy of the source PDF to a temp file, stores that file in
 * result, then launches the save picker with a suggested name.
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

internal class LockScreenProtect(
    private val context: Context,
    private val src: ToolInput,
    private val restrict: MutableState<Boolean>,
    private val ownerPw: MutableState<String>,
    private val userPw: MutableState<String>,
    private val allowPrint: MutableState<Boolean>,
    private val allowCopy: MutableState<Boolean>,
    private val allowModify: MutableState<Boolean>,
    private val result: MutableState<File?>,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
) : suspend (Busy) -> Unit {
    override suspend operator fun invoke(busy: Busy) {
        val out = Saf.tempFile(context)
        PdfOps.protect(
            src.file,
            out,
            owner = if (restrict.value) ownerPw.value else "",
            user = userPw.value,
            allowPrint = !restrict.value || allowPrint.value,
            allowCopy = !restrict.value || allowCopy.value,
            allowModify = !restrict.value || allowModify.value,
        )
        result.value = out
        withContext(Dispatchers.Main) {
            // The launcher is started on the main thread; the suggested name is the source name
            // run through Saf.withSuffix with a space plus the localized locked suffix.
            save.launch(Saf.withSuffix(src.name, " ${context.getString(R.string.tl_locked_suffix)}"))
        }
    }
}
