/*
 * Waits 400 ms, then renders one page of the effective document on the IO dispatcher. It writes
 * either the rendered preview or a user-facing error message into the caller's Compose state.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.ui.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun templateEditorPreviewJob(
    effective: DocData?,
    companyData: State<CompanyData?>,
    overrideSender: MutableState<Boolean>,
    context: Context,
    numberText: String,
    previewPage: MutableIntState,
    preview: MutableState<TemplateExport.Preview?>,
    previewError: MutableState<String?>,
    widthPx: Int,
) {
    // With no effective document it returns before the delay, so the existing preview and error
    // are left as they were.
    val data = effective ?: return
    // The delay is cancellable, so a job cancelled within 400 ms never starts a render.
    delay(400) // debounce

    val result = withContext(Dispatchers.IO) {
        runCatching {
            TemplateExport.preview(
                context,
                templateInput(context, overrideSender, data, numberText, null),
                previewPage.intValue,
                widthPx,
            )
        }
    }
    result.onSuccess { rendered ->
        preview.value = rendered
        // Clears any earlier error so that it does not stay next to a successful preview.
        previewError.value = null
        // Sync the requested page with the page that was rendered.
        if (rendered.page != previewPage.intValue) previewPage.intValue = rendered.page
    }
    // runCatching also catches cancellation, so cancellation is rethrown here instead of being
    // shown to the user as an error.
    result.onFailure { error ->
        if (error is CancellationException) throw error
        previewError.value = error.userMessage()
    }
}
