/*
 * Lazy list item content that shows the options card bound to the view model.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class OptionsItemContent(private val vm: ImagesToPdfViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OptionsCard(vm)
    }
}
