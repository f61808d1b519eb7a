/*
 * Moves the list to the given item at once, without animating.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToItem(listState: LazyListState, index: Int) {
    listState.scrollToItem(index)
}
