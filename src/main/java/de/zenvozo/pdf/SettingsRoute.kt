/*
 * Builds the settings hub destination: back pops it, and opening an item maps the chosen
 * SettingsDest to a route string and pushes that route on the same controller.
 */
package de.zenvozo.pdf

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.settings.SettingsDest
import de.zenvozo.pdf.settings.SettingsScreen

/** The settings hub; each destination opens its own route. */
internal class SettingsRoute(private val nav: NavHostController) {
    /**
     * The when is an expression without an else, so it must cover every SettingsDest case; adding
     * a case means adding its route string here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        SettingsScreen(
            onBack = { nav.popBackStack() },
            onOpen = { dest ->
                nav.navigate(
                    when (dest) {
                        // Each string must name a route registered on this controller, since
                        // navigating to an unknown route throws.
                        SettingsDest.Licences -> "licences"
                        SettingsDest.Messages -> "messages"
                        SettingsDest.Company -> "company"
                        SettingsDest.Shares -> "shares"
                    }
                )
            },
        )
}
