/*
 * Hosts the templates screen and opens each PDF it produces through openPdfResult, passing the
 * shared open state. Back navigation pops the route.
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
import de.zenvozo.pdf.templates.TemplatesScreen
import de.zenvozo.pdf.ui.Busy
import java.io.File

internal class TemplatesRouteContent(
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
        // remember keyed on nav returns the same lambda across recompositions, so TemplatesScreen
        // gets a stable onBack.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Unlike the scan and images routes, the templates screen stays on the back stack.
        val onResult: (Uri) -> Unit = remember(busy, context, toast, nav) {
            { uri: Uri ->
                openPdfResult(afterOpen, busy, context, toast, passwordFor, nav, shareLinkFile, wrongPassword, uri)
            }
        }
        // TemplatesScreen receives only the two callbacks. The shared state stays in this class
        // and reaches openPdfResult through onResult.
        TemplatesScreen(onBack, onResult)
    }
}
