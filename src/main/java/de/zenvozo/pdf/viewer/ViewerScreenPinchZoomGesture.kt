/*
 * While two or more fingers are down, this tracks a touch gesture by scaling a temporary pinch
 * factor about the finger centroid. Once all fingers lift, it folds that factor into the zoom and
 * scrolls so the centroid stays in place. Events are read in the Initial pass, ahead of child
 * handlers.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handlePinchZoom(
    listState: LazyListState,
    hScroll: ScrollState,
    coroutineScope: CoroutineScope,
    pinch: MutableFloatState,
    zoom: MutableFloatState,
    pinchOrigin: MutableState<TransformOrigin>,
) {
    // The gesture starts even if a child already consumed the down event.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var centroid = Offset.Zero
    var pinching = false
    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        val pressed = event.changes.count { it.pressed }
        // The loop ends only when no pointer is pressed.
        if (pressed == 0) break
        if (pressed >= 2) {
            centroid = event.calculateCentroid(useCurrent = true)
            // The clamp keeps zoom times pinch within 1 to 6; with zoom 2, pinch stays between 0.5
            // and 3.
            pinch.floatValue =
                (pinch.floatValue * event.calculateZoom())
                    .coerceIn(1f / zoom.floatValue, 6f / zoom.floatValue)
            // The origin is a fraction of the component size, as TransformOrigin expects.
            pinchOrigin.value = TransformOrigin(
                centroid.x / size.width,
                centroid.y / size.height)
            // Consuming the changes keeps the list and other handlers from also scrolling during a
            // pinch.
            event.changes.forEach { it.consume() }
            pinching = true
        }
        event = awaitPointerEvent(PointerEventPass.Initial)
    }

    // Once all pointers are up, the temporary pinch scale is folded into the zoom
    // and the scroll positions are adjusted around the last centroid.
    if (pinching) {
        val f = pinch.floatValue
        val newZoom = (zoom.floatValue * f)
            .coerceIn(1f, 6f)
        // realF is the ratio actually applied: zoom 2 with pinch 1.5 gives newZoom 3 and realF
        // 1.5.
        val realF = newZoom / zoom.floatValue
            // Positions are captured before the zoom changes, so scrollToPinch works from the
            // pre-zoom layout.
            val idx = listState.firstVisibleItemIndex
            val off = listState.firstVisibleItemScrollOffset
            val hv = hScroll.value
            zoom.floatValue = newZoom
            // Pinch is reset because its scale now lives in zoom.
            pinch.floatValue = 1f
            // Scrolling suspends, so it runs in the outer coroutine scope.
            coroutineScope.launch {
                scrollToPinch(listState, idx, off, centroid, realF, hScroll, hv)
            }
    }
}
