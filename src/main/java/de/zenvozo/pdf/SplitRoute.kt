/*
 * Shows the split tool. It builds its input from the active document only when "src" equals "doc",
 * and in that case it includes the document's page count. Otherwise the screen gets null input.
 * Back pops the stack.
 */
package de.zenvozo.pdf

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.tools.SplitScreen
import de.zenvozo.pdf.tools.ToolInput
import de.zenvozo.pdf.viewer.Doc

/**
 * Destinazione divisione: sorgente (doc attivo se src=doc) + back delegati.
 */
internal class SplitRoute(
    private val nav: NavHostController,
    private val docState: State<Doc?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val input = if (entry.arguments?.getString("src") == "doc") {
            val d = docState.value
            // If PdfOps.pageCount throws, 0 is used instead, so the split screen still opens. This
            // runs on every recomposition because the result is not remembered.
            d?.let { ToolInput(it.work, it.name, runCatching { PdfOps.pageCount(it.work) }.getOrDefault(0), false) }
        } else null
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        SplitScreen(input = input, onBack = onBack)
    }
}
