/*
 * Wraps a composable banner slot as lazy list item content, with the same body as
 * HomeScreenBannersItem.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenSecondBannersItem(
    private val banners: @Composable () -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        banners()
    }
}
