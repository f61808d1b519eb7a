package de.zenvozo.pdf.scan

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Corner dragging for the crop screen: a drag that starts within [grabRadius] of a handle moves
 * the nearest one; positions are mapped back through [transform] into image pixels and clamped
 * to the [w] x [h] image, so a corner can never leave the photo.
 */
suspend fun PointerInputScope.cropGestures(
    transform: Transform?,
    grabRadius: Float,
    quad: MutableState<List<Pt>>,
    active: MutableIntState,
    w: Double,
    h: Double,
) {
    // Before the first layout there is no transform, and nothing can be grabbed.
    val t = transform ?: return
    detectDragGestures(
        onDragStart = { start ->
            val p = Pt(start.x.toDouble(), start.y.toDouble())
            val pts = quad.value.map { t.map(it) }
            val idx = pts.indices.minByOrNull { pts[it].dist(p) } ?: -1
            active.intValue = if (idx >= 0 && pts[idx].dist(p) <= grabRadius) idx else -1
        },
        onDrag = { change, _ ->
            change.consume()
            val i = active.intValue
            if (i in quad.value.indices) {
                val img = t.unmap(Pt(change.position.x.toDouble(), change.position.y.toDouble()))
                // A new list is assigned instead of the old one being changed in place, so the
                // state sees a new value and the canvas redraws.
                quad.value = quad.value.toMutableList().also { it[i] = ScanGeometry.clamp(img, w, h) }
            }
        },
        onDragEnd = { active.intValue = -1 },
        onDragCancel = { active.intValue = -1 },
    )
}
