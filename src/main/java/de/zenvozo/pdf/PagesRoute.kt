/*
 * Shows the page screen for the active document. When no document is open it pops back to home
 * instead of rendering. Otherwise it passes the document and a remembered back callback to
 * PagesScreen.
 */
package de.zenvozo.pdf

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.pages.PagesScreen
import de.zenvozo.pdf.viewer.Doc

/**
 * Destinazione pagine: host del PDF attivo + back.
 * Senza documento attivo si torna a `home`.
 */
internal class PagesRoute(
    private val nav: NavHostController,
    private val docState: State<Doc?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val doc = docState.value
        // The pop is deferred to LaunchedEffect, so it runs after composition and only once while
        // doc stays null.
        if (doc == null) LaunchedEffect(Unit) { nav.popBackStack("home", false) } else {
            // This is remembered per nav, so recompositions pass the same lambda instance.
            val onBack = remember(nav) { { nav.popBackStack(); Unit } }
            PagesScreen(doc = doc, onBack = onBack)
        }
    }
}
