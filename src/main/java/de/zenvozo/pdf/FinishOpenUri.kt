package de.zenvozo.pdf

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import de.zenvozo.pdf.viewer.DocSession
import de.zenvozo.pdf.viewer.OpenResult
import java.io.File
import kotlin.Pair

/** Clears the password prompt, publishes the opened document and runs the pending after-open action. */
fun finishOpenUri(
    res: OpenResult,
    passwordForState: MutableState<Pair<Uri, File>?>,
    nav: NavHostController, afterOpenState: MutableState<AfterOpen>,
    shareLinkFileState: MutableState<Pair<File, String>?>,
) {
    passwordForState.value = null
    // The cast throws ClassCastException unless res is OpenResult.Ok, so only a successful result
    // may be passed here.
    DocSession.set((res as OpenResult.Ok).doc)
    goAfterOpen(nav, afterOpenState, shareLinkFileState)
}
