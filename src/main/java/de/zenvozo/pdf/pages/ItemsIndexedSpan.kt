/*
 * Adapts a span function that also takes the item to the grid's index-only span callback, looking
 * the item up by index.
 */
package de.zenvozo.pdf.pages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemsIndexedSpan(private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan, private val items: List<Any>): (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, i, items[i])
}
