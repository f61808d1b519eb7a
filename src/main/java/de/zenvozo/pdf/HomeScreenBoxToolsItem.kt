/*
 * Wraps a tool grid as lazy list item content, picking its column count from the captured box's
 * maximum width.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class HomeScreenBoxToolsItem(
    private val tools: @Composable (columnCount: Int) -> Unit,
    private val boxWithConstraints: BoxWithConstraintsScope
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        // More tool columns on wider layouts
        tools(
            if (boxWithConstraints.maxWidth >= 720.dp) 4
            else if (boxWithConstraints.maxWidth >= 420.dp) 3
            else 2
        )
    }
}
