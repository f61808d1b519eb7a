/*
 * Shows the editor for the currently open document, reading the start page and mode from the
 * navigation arguments. When no document is open it draws nothing and pops back to home. Otherwise
 * it passes the document and a remembered back callback to EditorScreen.
 */
package de.zenvozo.pdf

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.edit.EditorScreen
import de.zenvozo.pdf.viewer.Doc

/**
 * Destinazione editor: host del PDF attivo + delegazione parametri e back.
 * Senza documento attivo si torna a `home`.
 */
internal class EditorRoute(
    private val nav: NavHostController,
    private val docState: State<Doc?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val doc = docState.value
        // A missing or non-numeric "page" argument becomes 0, so "abc" opens at page 0.
        val argPage = entry.arguments?.getString("page")?.toIntOrNull() ?: 0
        val argMode = entry.arguments?.getString("mode") ?: "annotate"
        // The pop runs in LaunchedEffect so it happens after composition, not during it; the Unit
        // key launches it once while doc stays null, and false keeps home on the stack.
        if (doc == null) LaunchedEffect(Unit) { nav.popBackStack("home", false) } else {
            // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
            val onBack = remember(nav) { { nav.popBackStack(); Unit } }
            EditorScreen(doc = doc, startPage = argPage, mode = argMode, onBack = onBack)
        }
    }
}
