/*
 * Runs handlePinchZoom once per gesture inside a pointer-input block and hands over the list,
 * scroll, zoom and origin state unchanged.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.detectPinchZoom(
    listState: LazyListState,
    hScroll: ScrollState,
    coroutineScope: CoroutineScope,
    pinch: MutableFloatState,
    zoom: MutableFloatState,
    pinchOrigin: MutableState<TransformOrigin>,
) {
    // awaitEachGesture restarts the handler only after every pointer of the previous gesture has
    // lifted.
    awaitEachGesture {
        handlePinchZoom(
            listState, hScroll, coroutineScope, pinch, zoom, pinchOrigin)
    }
}
