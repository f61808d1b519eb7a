/*
 * Jumps the list to item i at once, without animation, suspending until done.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun jumpToItem(state: LazyListState, i: Int) = state.scrollToItem(i)
