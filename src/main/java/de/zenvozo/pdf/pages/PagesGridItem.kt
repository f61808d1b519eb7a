/*
 * Draws one page cell of a lazy grid, lifting the item being dragged and toggling selection on
 * click. dragKey holds the key of the dragged entry; when it matches this entry, the item's
 * visible layout info and dragPos feed a graphics layer, and placement animation is turned off.
 * Selection lives in the shared map keyed by entry key.
 */
package de.zenvozo.pdf.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import de.zenvozo.pdf.viewer.PageRenderer
import de.zenvozo.pdf.viewer.PageSource
import java.io.File

internal class PagesGridItem(
    private val items: List<Entry>,
    private val gridState: LazyGridState,
    private val dragKey: MutableState<Long?>,
    private val dragPos: MutableState<Offset>,
    private val renderer: PageSource,
    private val externals: HashMap<File, PageRenderer>,
    private val selected: SnapshotStateMap<Long, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        val itemDrag = dragKey.value
        val dragging = itemDrag == e.key
        // Layout info is looked up only for the dragged item, by its key; if that item has
        // scrolled out of view, the lookup yields null.
        val info = if (dragging) gridState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == e.key } else null
        // The dragged page is drawn above its neighbours and skips item placement animation.
        val z =
            Modifier
                .zIndex(if (dragging) 1f else 0f)
                .graphicsLayer(
                    remember(dragging, info) {
                        DraggedItemLayer(dragging, info, dragPos)
                    },
                ).then(
                    if (dragging) Modifier else with(scope) { Modifier.animateItem() },
                )
        Box(z, contentAlignment = Alignment.TopStart) {
            // A key missing from the map counts as unselected, so the map needs no entry for each
            // page.
            val on = selected[e.key] == true
            val click = remember(e) { SelectToggle(selected, e) }
            PageCell(index, e, renderer, externals, on, click)
        }
    }
}
