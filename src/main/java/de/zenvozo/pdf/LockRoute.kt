/*
 * Shows the lock tool. Its source is the active document only when the "src" argument is exactly
 * "doc"; in every other case it passes null input. Both back and completion just pop the back
 * stack.
 */
package de.zenvozo.pdf

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.tools.LockScreen
import de.zenvozo.pdf.tools.ToolInput
import de.zenvozo.pdf.viewer.Doc

/**
 * Destinazione blocco: sorgente (doc attivo se src=doc) + back/onDone delegati.
 */
internal class LockRoute(
    private val nav: NavHostController,
    private val docState: State<Doc?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val input = if (entry.arguments?.getString("src") == "doc") {
            // The input is null if no document is open, even with src=doc. The third argument is
            // fixed at 0 here, while SplitRoute passes a page count in that position.
            docState.value?.let { ToolInput(it.work, it.name, 0, false) }
        } else null
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // The completion callback ignores the Uri and String it receives and only pops back.
        val onDone = remember(nav) { { _: Uri, _: String -> nav.popBackStack(); Unit } }
        LockScreen(input = input, onBack = onBack, onLocked = onDone)
    }
}
