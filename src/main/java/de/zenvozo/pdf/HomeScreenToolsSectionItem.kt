/*
 * Binds an action callback into ToolsSection, giving a column-count lambda of the same type as the
 * tools items' tools parameter.
 */
package de.zenvozo.pdf

import androidx.compose.runtime.Composable

internal class HomeScreenToolsSectionItem(
    private val onAction: (HomeAction) -> Unit
) {
    val content: @Composable (columns: Int) -> Unit = { columns ->
        ToolsSection(columns, onAction)
    }
}
