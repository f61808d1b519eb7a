/*
 * Shows the open document and wires the viewer's actions: back pops, annotating pushes an editor
 * route, tools go to handleTool, and sealing calls IntegritySeal. Results of tools are written
 * into the two mutable holders this route is built with.
 */
package de.zenvozo.pdf

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.seal.IntegritySeal
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc
import de.zenvozo.pdf.viewer.ViewerScreen
import java.io.File

/** The viewer route: shows the open document, dispatches every tool, and runs the seal. */
internal class ViewerRoute(
    private val nav: NavHostController,
    private val context: Context,
    private val busy: Busy,
    private val toast: (String) -> Unit,
    private val docState: State<Doc?>,
    private val shareLinkFile: MutableState<Pair<File, String>?>,
    private val properties: MutableState<Pair<List<String>, List<String>>?>,
) {
    /**
     * Reading docState.value here makes the route recompose when the document changes; on null, a
     * one-time effect pops back to "home" with inclusive false, keeping home on the stack.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Without an open document, go back to the home route.
        val doc = docState.value ?: run { LaunchedEffect(Unit) { nav.popBackStack("home", false) }; return }
        // Annotation builds a path such as "editor/3/" plus the mode for page 3; handleTool gets
        // setters, so its results land in the shared holders.
        ViewerScreen(
            doc = doc,
            onBack = { nav.popBackStack() },
            onAnnotate = { page, mode -> nav.navigate("editor/$page/$mode") },
            onTool = { tool -> handleTool(tool, doc, nav, context, busy, toast,
                { shareLinkFile.value = it }, { properties.value = it }) },
            sealBlock = { ctx, source, target -> IntegritySeal.seal(ctx, source, target) },
        )
    }
}
