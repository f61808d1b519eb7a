/*
 * Adapts PrimaryActions into lazy list item content, forwarding the given action callback
 * unchanged.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenPrimaryActionsItem(
    private val onAction: (HomeAction) -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        PrimaryActions(onAction)
    }
}
