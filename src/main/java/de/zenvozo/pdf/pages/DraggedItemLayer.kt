package de.zenvozo.pdf.pages

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Graphics layer that positions and scales the item currently being dragged in the page grid. */
internal class DraggedItemLayer(
	private val dragging: Boolean,
	private val info: LazyGridItemInfo?,
	private val dragPosState: MutableState<Offset>,
): (GraphicsLayerScope) -> Unit {
	override fun invoke(layer: GraphicsLayerScope) {
		if (dragging && info != null) {
			// Offsets the item so its centre follows the pointer, e.g. pointer x 250, item x 100,
			// width 200 gives 50.
			layer.translationX = getDragPos(dragPosState).x-(info.offset.x+info.size.width/2f) // translate x
			layer.translationY = getDragPos(dragPosState).y-(info.offset.y+info.size.height/2f) // translate y
			// Layers that are not being dragged are left unchanged.
			layer.scaleX = 1.06f // grow slightly when being dragged
			layer.scaleY = 1.06f // grow slightly when being dragged
		}
	}
}
