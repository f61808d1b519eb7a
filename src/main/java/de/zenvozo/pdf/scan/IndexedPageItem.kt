/*
 * Connects one lazy-list entry to PageThumb, marking it selected when index equals selectedIndex.
 */
package de.zenvozo.pdf.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.IndexedPageItem(
    items: List<ScanPage>,
    index: Int,
    selectedIndex: Int,
    vm: ScanViewModel,
) {
    val page = items[index]
    // The click lambda is remembered per vm and index, so PageThumb keeps the same instance until
    // either changes.
    PageThumb(
        page = page,
        i = index,
        selected = index == selectedIndex,
        onClick = remember(vm, index) { { vm.selected = index } },
    )
}
