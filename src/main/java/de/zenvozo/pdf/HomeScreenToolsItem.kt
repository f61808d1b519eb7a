/*
 * Wraps a tool grid as lazy list item content with a fixed three columns, whatever the available
 * width.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenToolsItem(
    private val tools: @Composable (columnCount: Int) -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        tools(3)
    }
}
