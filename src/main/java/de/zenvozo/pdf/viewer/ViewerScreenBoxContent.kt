/*
 * Lays out the viewer body as a row: an optional thumbnail sidebar, then a page area that takes
 * the remaining width. The class holds state objects created by its caller. invoke reads them
 * during composition, so a change recomposes it. The same instances go to the thumbnail list, the
 * pinch handler and the page list, so all three share one copy. A thumbnail tap launches a scroll
 * on the given coroutine scope.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.pdf.SearchHit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * idle is a plain Boolean copied at construction, unlike the State parameters, so a new value only
 * reaches ViewerPages through a new instance.
 */
internal class ViewerScreenBoxContent(
    private val pageSource: PageSource,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val hScroll: ScrollState,
    private val sidebarState: MutableState<Boolean>,
    private val currentPageState: State<Int>,
    private val nightState: MutableState<Boolean>,
    private val pinchState: MutableFloatState,
    private val zoomState: MutableFloatState,
    private val pinchOriginState: MutableState<TransformOrigin>,
    private val density: Density,
    private val doc: Doc,
    private val idle: Boolean,
    private val hitsState: MutableState<List<SearchHit>>,
    private val hitIndexState: MutableIntState,
) {
    /**
     * The width check uses the caller's box scope, so it measures the enclosing box and not this
     * row.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The thumbnail sidebar is only shown on wide layouts
        val wide = boxScope.maxWidth >= 840.dp
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Both conditions must hold, so on narrow layouts the sidebar stays hidden even when
            // sidebarState is true.
            if (wide && sidebarState.value) {
                ThumbList(
                    src = pageSource,
                    current = currentPageState.value,
                    night = nightState.value,
                    onClick = { i -> onThumbClick(scope, listState, i) },
                    modifier = Modifier.width(150.dp).fillMaxHeight(),
                )
            }
            // weight(1f) gives the page area whatever width the row has left: 1000dp wide with the
            // 150dp sidebar leaves 850dp. pointerInput keyed on Unit installs the detector once
            // and never restarts it, so the state objects must stay the same instances.
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                    .pointerInput(Unit) { detectPinchZoom(listState, hScroll, scope, pinchState, zoomState, pinchOriginState) },
            ) {
                // Gets the same pinch, zoom and origin states that the detector writes, plus the
                // search hits and the selected hit index.
                ViewerPages(
                    r = pageSource,
                    listState = listState, hScroll = hScroll, density = density, doc = doc,
                    idle = idle,
                    pinch = pinchState, zoom = zoomState, pinchOrigin = pinchOriginState,
                    hits = hitsState, hitIndex = hitIndexState, night = nightState,
                )
            }
        }
    }

    /**
     * The click callback is not a coroutine, so the suspending scroll runs on the shared scope,
     * and each tap starts its own job.
     */
    private fun onThumbClick(scope: CoroutineScope, state: LazyListState, i: Int) {
        scope.launch { scrollToItem(state, i) }
    }
}
