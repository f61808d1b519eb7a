/*
 * Adds one grid item for each of vm.pageCount pages, each drawn by PageCell, and a tap adds that
 * page's index to vm.selection or removes it.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.remember

internal fun LazyGridScope.pageCells(vm: PdfToImagesViewModel) {
    // One cell per page; tapping toggles the page in the selection.
    items(vm.pageCount) { index ->
        val selected = index in vm.selection
        // The handler is keyed on selected, so after a tap it is rebuilt with the opposite branch.
        val onToggle = remember(vm, selected, index) {
            {
                vm.selection = if (selected) vm.selection - index else vm.selection + index
            }
        }
        PageCell(vm = vm, pageIndex = index, selected = selected, onToggle = onToggle)
    }
}
