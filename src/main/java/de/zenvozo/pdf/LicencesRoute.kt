/*
 * Wraps the licences screen as a navigation destination whose back action pops the current entry
 * off the shared controller's back stack.
 */
package de.zenvozo.pdf

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.settings.LicencesScreen

/** The licences sub-screen of the settings. */
internal class LicencesRoute(private val nav: NavHostController) {
    /**
     * The scope and entry come from the navigation host; back pops exactly one entry, returning to
     * the one below.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        LicencesScreen(onBack = { nav.popBackStack() })
}
