/*
 * Rescales both scroll offsets about the centroid so the zoomed content stays under the fingers.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal suspend fun scrollToPinch(
    listState: LazyListState,
    idx: Int,
    off: Int,
    centroid: Offset,
    realF: Float,
    hScroll: ScrollState,
    hv: Int,
) {
    // With off 100, centroid y 200 and realF 2, the result is 300·2−200 = 400; negative results
    // clamp to 0.
    listState.scrollToItem(idx, ((off + centroid.y) * realF - centroid.y)
        .roundToInt().coerceAtLeast(0)
    )
    hScroll.scrollTo(((hv + centroid.x) * realF - centroid.x)
        .roundToInt().coerceAtLeast(0)
    )
}
