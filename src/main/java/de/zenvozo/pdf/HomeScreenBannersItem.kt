/*
 * Wraps a composable banner slot as lazy list item content that calls it unchanged.
 */
package de.zenvozo.pdf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenBannersItem(
    private val banners: @Composable () -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        banners()
    }
}
