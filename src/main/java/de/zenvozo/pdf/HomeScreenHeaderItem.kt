/*
 * Adapts Header into lazy list item content, passing the action callback through unchanged.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenHeaderItem(
    private val onAction: (HomeAction) -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        Header(onAction)
    }
}
