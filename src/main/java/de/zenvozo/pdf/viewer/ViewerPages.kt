/*
 * Lays out the document's pages as a vertical lazy list inside a horizontally scrollable box,
 * sizing each page from the available width and the zoom factor. Zoom changes the layout width,
 * while the pinch value only scales the drawn layer around pinchOrigin. Each page row gets its own
 * search hits, the selected hit, night mode and the idle flag, and PageView draws it. When the
 * document has protection info, a notice appears over the bottom start corner.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.SearchHit
import de.zenvozo.pdf.ui.NoticeBox
import kotlin.math.roundToInt

@Composable
internal fun BoxWithConstraintsScope.ViewerPages(
    density: Density,
    hScroll: ScrollState,
    doc: Doc,
    zoom: MutableFloatState,
    pinch: MutableFloatState,
    pinchOrigin: MutableState<TransformOrigin>,
    listState: LazyListState,
    r: PageSource,
    idle: Boolean,
    hits: MutableState<List<SearchHit>>,
    night: MutableState<Boolean>,
    hitIndex: MutableIntState,
) {
    val pad = 12.dp
    val viewportPx = constraints.maxWidth
    // Page width is the viewport minus both side paddings, times zoom; e.g. a 1000 px viewport at
    // density 2 (24 dp = 48 px) and zoom 1.5 gives (1000 - 48) * 1.5 = 1428 px.
    val pagePx = with(density) { ((viewportPx - (pad * 2).roundToPx()) * zoom.floatValue).roundToInt() }
    // The list is one page plus its padding wide, 1476 px in that example, so it is wider than the
    // viewport once zoom exceeds 1.
    val lazyW = with(density) { ((pad * 2).roundToPx() + pagePx).toDp() }
    val zoomed = zoom.floatValue > 1f
    val gfx =
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = pinch.floatValue
                scaleY = pinch.floatValue
                transformOrigin = pinchOrigin.value
            }
            .horizontalScroll(hScroll, zoomed)
    Box(modifier = gfx) {
        LazyColumn(
            state = listState,
            modifier = Modifier.requiredWidth(lazyW).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(pad),
            contentPadding = PaddingValues(pad, pad, pad, pad + 84.dp),
        ) {
            items(r.pageCount, key = { it }) { i ->
                val relHits = remember(hits.value, i) {
                    hits.value.filter { it.page == i }
                }
                // This is null when the hit list is empty or hitIndex is out of range.
                val cur = hits.value.getOrNull(hitIndex.intValue)
                // The fourth argument is 1.5 times the viewport width, whatever the zoom.
                PageView(
                    r,
                    i,
                    pagePx,
                    (viewportPx * 1.5f).toInt(),
                    idle,
                    night.value,
                    relHits,
                    cur,
                    stringResource(R.string.page_n, i + 1),
                )
            }
        }
    }

    if (doc.protection != null) {
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp)
                .width(300.dp)
        ) {
            // The note text depends on whether the protection allows modification.
            NoticeBox(
                stringResource(
                    if (doc.protection!!.canModify) R.string.vw_protected_note
                    else R.string.vw_restricted_note
                ),
            )
        }
    }
}
