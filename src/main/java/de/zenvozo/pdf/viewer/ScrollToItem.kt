/*
 * Same instant jump as jumpToItem; thumbnail taps in the viewer call this one.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(state: LazyListState, i: Int) = state.scrollToItem(i)
