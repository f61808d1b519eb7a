/*
 * Reorders pages by dragging after a long press. On start, the visible grid item under the touch
 * point supplies the drag key and the start position. Each move adds its delta to the stored
 * position, finds the item now under the pointer, moves the dragged entry to that item's index and
 * marks the list as changed. Ending or cancelling the drag clears the key, so later moves reorder
 * nothing.
 */
package de.zenvozo.pdf.pages

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag gesture for page reordering. */
internal class PagesDragGesture(private val gridState: LazyGridState, private val dragKeyState: MutableState<Long?>, private val dragPosState: MutableState<Offset>, private val entries: SnapshotStateList<Entry>, private val changedState: MutableState<Boolean>) {
	suspend operator fun invoke(scope: PointerInputScope) = scope.detectDragGesturesAfterLongPress(
		{ offset -> // onDragStart
			val info = gridState.layoutInfo.visibleItemsInfo.firstOrNull {
				// Bounds are inclusive, so a point on an edge shared by two items matches
				// whichever is listed first.
				offset.x >= it.offset.x && offset.x <= it.offset.x + it.size.width
				&& offset.y >= it.offset.y && offset.y <= it.offset.y + it.size.height
			}
			// A miss or a key that is not a Long stores null, which makes handleDrag return before
			// reordering.
			setDragKey(dragKeyState, info?.key as? Long)
			setDragPos(dragPosState, offset)
		},
		{ setDragKey(dragKeyState, null) }, // onDragEnd
		{ setDragKey(dragKeyState, null) }, // onDragCancel
		{ change, offset -> handleDrag(change, offset) },
	)

	/** Processes a drag move event. */
	private fun handleDrag(change: PointerInputChange, offset: Offset) {
		change.consume()
		// The offset is the change since the last event, so the position accumulates: (100,200)
		// moved by (5,-3) becomes (105,197).
		setDragPos(dragPosState, getDragPos(dragPosState)+offset)
		val draggedKey = getDragKey(dragKeyState) ?: return  // not currently dragging
		val position = getDragPos(dragPosState)
		val info = gridState.layoutInfo.visibleItemsInfo.firstOrNull {
			position.x >= it.offset.x && position.x <= it.offset.x+it.size.width
			&& position.y >= it.offset.y && position.y <= it.offset.y+it.size.height
		}
		// The entry is looked up by key on every move because each reorder shifts the indices.
		val from = entries.indexOfFirst { it.key == draggedKey }
		val to = info?.index ?: -1
		// For example, from 2 and to 5: removeAt(2) then add(5, …) leaves the page at index 5.
		if (from >= 0 && to >= 0 && to != from) {
			entries.add(to, entries.removeAt(from)) // move the page
			touch(changedState) // mark as changed
		}
	}
}
