package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import de.zenvozo.pdf.ui.Busy
import java.io.File

// Result callback of the open-document launcher; hands the picked document on with the shared app state.
internal class OpenDocResultCallback(
    private val busy: Busy,
    private val context: Context,
    private val toast: (String) -> Unit,
    private val passwordFor: MutableState<Pair<Uri, File>?>,
    private val controller: NavHostController,
    private val afterOpen: MutableState<AfterOpen>,
    private val shareLinkFile: MutableState<Pair<File, String>?>,
    private val wrongPassword: MutableState<Boolean>,
) : (Uri?) -> Unit {
    /**
     * The launcher passes null when the picker is cancelled; it is forwarded unchanged, with the
     * shared state, to onOpenDocResult.
     */
    override fun invoke(uri: Uri?) {
        onOpenDocResult(busy, context, toast, passwordFor, controller, afterOpen, shareLinkFile, wrongPassword, uri)
    }
}
