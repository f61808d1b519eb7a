/*
 * Shows the images-to-PDF screen with any images held in sharedImages. On a result it pops this
 * route, then opens the produced PDF through openPdfResult with the shared open state.
 */
package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.tools.images.ImagesToPdfScreen
import de.zenvozo.pdf.ui.Busy
import java.io.File

internal class ImagesRouteContent(
    private val nav: NavHostController,
    private val busy: Busy,
    private val context: Context,
    private val toast: (String) -> Unit,
    private val sharedImages: MutableState<List<Uri>>,
    private val afterOpen: MutableState<AfterOpen>,
    private val passwordFor: MutableState<Pair<Uri, File>?>,
    private val shareLinkFile: MutableState<Pair<File, String>?>,
    private val wrongPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the state value during composition makes this route recompose whenever
        // sharedImages changes.
        val shared = sharedImages.value
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onResult: (Uri) -> Unit = remember(nav, busy, context, toast) {
            { uri: Uri ->
                nav.popBackStack()
                // The route is popped just before this call, so the images screen has left the
                // back stack by the time openPdfResult, which is given nav, handles the new file.
                openPdfResult(afterOpen, busy, context, toast, passwordFor, nav, shareLinkFile, wrongPassword, uri)
            }
        }
        ImagesToPdfScreen(shared, onBack, onResult)
    }
}
