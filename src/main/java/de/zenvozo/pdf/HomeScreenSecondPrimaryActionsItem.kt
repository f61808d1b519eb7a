/*
 * Adapts PrimaryActions into lazy list item content with the given callback, with the same body as
 * HomeScreenPrimaryActionsItem.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenSecondPrimaryActionsItem(
    private val onAction: (HomeAction) -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        PrimaryActions(onAction)
    }
}
