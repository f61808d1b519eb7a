/*
 * Animates the lazy list to the item indexed by the selected hit's page number; hitIndex must lie
 * within the hit list.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.pdf.SearchHit

internal suspend fun scrollToHit(
    listState: LazyListState, hits: MutableState<List<SearchHit>>, hitIndex: MutableIntState
) {
    listState.animateScrollToItem(hits.value[hitIndex.intValue].page)
}
