/*
 * Wraps the company account screen as a navigation destination whose back action pops the current
 * entry off the shared controller's back stack.
 */
package de.zenvozo.pdf

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.settings.CompanyAccountScreen

/** The company account sub-screen of the settings. */
internal class CompanyAccountRoute(private val nav: NavHostController) {
    /**
     * The scope and entry are received from the navigation host; back pops one entry, returning to
     * whatever lies beneath.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        CompanyAccountScreen(onBack = { nav.popBackStack() })
}
