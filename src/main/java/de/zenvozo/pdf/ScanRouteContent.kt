/*
 * Hosts the scan screen. Back pops the route, and a finished scan's Uri is opened through
 * openPdfResult with the same shared state holders that the other routes pass.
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
import de.zenvozo.pdf.scan.ScanScreen
import de.zenvozo.pdf.ui.Busy
import java.io.File

internal class ScanRouteContent(
    private val nav: NavHostController,
    private val busy: Busy,
    private val context: Context,
    private val toast: (String) -> Unit,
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
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Keyed on nav, busy, context and toast. The afterOpen holder and the other holders are
        // read through the class properties at call time, so changes to their values reach the
        // lambda without rebuilding it.
        val onResult: (Uri) -> Unit = remember(nav, busy, context, toast) {
            { uri: Uri ->
                nav.popBackStack()
                // The route is popped just before this call, so the scan screen is off the back
                // stack when the result is opened.
                openPdfResult(afterOpen, busy, context, toast, passwordFor, nav, shareLinkFile, wrongPassword, uri)
            }
        }
        ScanScreen(
            onBack,
            onResult,
        )
    }
}
