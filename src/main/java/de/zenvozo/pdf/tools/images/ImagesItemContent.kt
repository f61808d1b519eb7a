/*
 * Lazy list item content that shows one image row and wires its move up, move down, remove and
 * rotate actions to the view model.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ImagesItemContent(
    private val items: List<ImageItem>,
    private val vm: ImagesToPdfViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // The total passed to the row comes from vm.items, not the captured list.
        ImageRow(item, i, vm.items.size, { vm.move(i, -1) }, { vm.move(i, 1) }, { vm.remove(i) }, { vm.rotate(i) })
    }
}
