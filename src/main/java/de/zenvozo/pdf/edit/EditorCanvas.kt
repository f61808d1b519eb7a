/*
 * Renders one editor page as a Compose view: the page bitmap sits under a Canvas that paints the
 * EditorState items and live gesture previews. An outer handler does pinch and pan, and an inner
 * handler runs the active tool. Positions are stored as page fractions, u = x / page width px and
 * v = y / page height px, so items keep their place at any zoom. Zoom is debounced twice: scale
 * settles 250 ms after it stops changing, then the page is re-rendered at up to 4x base width.
 * When a gesture ends, the result is committed through EditorState or handed to the text, note and
 * cover callbacks.
 */
package de.zenvozo.pdf.edit

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.pdf.TextLine
import de.zenvozo.pdf.viewer.PageSource
import kotlinx.coroutines.delay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * One page of the in-app editor: the rendered page with the edit items drawn on top.
 * Pinch zoom and pan stay within this page; edits live in [EditorState].
 */
@Composable
fun EditorPage(
    state: EditorState,
    renderer: PageSource,
    pageDescription: String,
    onRequestText: (existing: TextItem?, anchor: RectN) -> Unit,
    onRequestNote: (existing: NoteItem?, u: Float, v: Float) -> Unit,
    onCover: (rect: RectN, match: TextLine?) -> Unit,
    lineAt: (pageIndex: Int, u: Float, v: Float) -> TextLine?,
    onBitmap: (Bitmap?) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Remembered without a key, so one painter is reused across every page this composable shows.
    val painter = remember { ItemPainter(context) }
    val pageIdx = state.page
    // This size is used only as a ratio and in unit conversions; its width is also passed to the
    // painter as pageWidthPt at draw time.
    val psize = renderer.sizes[pageIdx]
    // Width over height, e.g. a 612 x 792 page gives about 0.773; used to size the box and to
    // compute item bounds.
    val aspect = psize.w / psize.h

    // Zoom/pan in screen space, reset on page change.
    val scale = remember(pageIdx) { mutableFloatStateOf(1f) }
    // Keyed on pageIdx like scale, so switching pages resets zoom, pan, settled scale and the
    // bitmap.
    val offset = remember(pageIdx) { mutableStateOf(Offset.Zero) }
    val settledScale = remember(pageIdx) { mutableFloatStateOf(1f) }
    // Starts from any cached render so something is visible before the first render finishes.
    val bitmap = remember(pageIdx) { mutableStateOf(renderer.anyCached(pageIdx)) }

    // In-progress gesture visuals (drawn live on the ink canvas).
    val liveInk = remember { mutableStateOf<List<NPoint>>(emptyList()) }
    val liveShape = remember { mutableStateOf<ShapeItem?>(null) }
    val liveRect = remember { mutableStateOf<RectN?>(null) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().clipToBounds().background(Color(0xFF1B1F26)),
    ) {
        val maxWpx = constraints.maxWidth.toFloat()
        val maxHpx = constraints.maxHeight.toFloat()
        // Fits 94% of the box while keeping the aspect; e.g. a 1000 x 1600 box with aspect 0.75
        // gives min(940, 1128) = 940 px wide and about 1253 px high.
        val baseWidthPx = minOf(maxWpx * 0.94f, maxHpx * 0.94f * aspect)
        val baseHeightPx = baseWidthPx / aspect
        val baseWidthDp = with(density) { baseWidthPx.toDp() }
        val baseHeightDp = with(density) { baseHeightPx.toDp() }

        // Keeps the zoomed page from being panned further than a quarter screen past its edges.
        fun clampOffset(c: Offset, zoom: Float): Offset {
            // Allowed shift is half the overflow plus a quarter screen; e.g. base 940, zoom 2, box
            // 1000 gives (1880 - 1000) / 2 + 250 = 690, and even at zoom 1 it is 220.
            val mx = maxOf(0f, (baseWidthPx * zoom - maxWpx) / 2 + maxWpx * 0.25f)
            val my = maxOf(0f, (baseHeightPx * zoom - maxHpx) / 2 + maxHpx * 0.25f)
            return Offset(c.x.coerceIn(-mx, mx), c.y.coerceIn(-my, my))
        }

        // Lazy hi-res re-render, debounced on zoom.
        LaunchedEffect(pageIdx, settledScale.floatValue, baseWidthPx) {
            // The first render runs at once when nothing is shown; otherwise it waits 120 ms, and
            // a key change during that wait cancels it and starts over.
            delay(if (bitmap.value == null) 0 else 120)
            // Render width follows the settled zoom, capped at 4x; e.g. base 940 px renders at
            // most 3760 px wide.
            val target = (baseWidthPx * settledScale.floatValue.coerceAtMost(4f)).toInt()
            bitmap.value = renderer.render(pageIdx, target)
            // Reports whatever render returned, after every re-render.
            onBitmap(bitmap.value)
        }
        // Settle the render scale 250 ms after the zoom stops changing.
        LaunchedEffect(scale.floatValue) {
            // Each scale change restarts this effect, so settledScale only moves once the zoom has
            // been still for 250 ms.
            delay(250)
            settledScale.floatValue = scale.floatValue
        }

        // Pinch + page-local pan; one finger pans only when zoomed in.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(pageIdx) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets this parent handler start even when the
                        // edit layer underneath has already consumed the down.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            val fingers = event.changes.count { it.pressed }
                            // Child handlers see the Main pass first, so touches the edit layer
                            // consumed are skipped here; a single finger does nothing at scale 1
                            // or below.
                            if (event.changes.none { it.isConsumed } && (fingers > 1 || scale.floatValue > 1f)) {
                                scale.floatValue = scale.floatValue * event.calculateZoom()
                                // This box is not scaled, so the pan is already in screen pixels,
                                // unlike the edit layer's pinch branch.
                                offset.value = clampOffset(offset.value + event.calculatePan(), scale.floatValue)
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(baseWidthDp, baseHeightDp)
                    .graphicsLayer {
                        // graphicsLayer scales about the box centre by default, then translates by
                        // the clamped offset.
                        scaleX = scale.floatValue; scaleY = scale.floatValue
                        translationX = offset.value.x; translationY = offset.value.y
                    }
                    .shadow(6.dp)
                    .background(Color.White)
                    .semantics { contentDescription = pageDescription },
                contentAlignment = Alignment.TopStart,
            ) {
                val bmp = bitmap.value
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                // Edit layer: draws the items and takes the tools' gestures.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(state.tool, pageIdx, baseWidthPx) {
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                val tool = state.tool
                                // Positions inside the scaled box are in its unscaled layout
                                // pixels, so dividing by the base size gives 0..1 fractions at any
                                // zoom.
                                val u0 = down.position.x / baseWidthPx
                                val v0 = down.position.y / baseHeightPx
                                var u = u0
                                var v = v0
                                var pinched = false
                                val ink = mutableListOf(NPoint(u0, v0))

                                // Selection handles are hit-tested in the item's unrotated frame, as they are drawn.
                                val sel = if (tool == Tool.Select) state.selectedItem()?.takeIf { it.page == pageIdx } else null
                                val sb = sel?.bounds(aspect)
                                // The hit radius is 22 dp, divided by zoom so it stays the same
                                // size on screen; e.g. density 3 at scale 2 gives 33 local px.
                                val reach = 22f * density.density / scale.floatValue
                                var resizing = false
                                var rotating = false
                                var moving = false
                                if (sel != null && sb != null) {
                                    // Turns the touch back by the item's rotation around its cu/cv
                                    // point, so it can be compared with the unrotated bounds.
                                    val (lx, ly) = rotatePoint(
                                        down.position.x, down.position.y, sb.cu * baseWidthPx, sb.cv * baseHeightPx,
                                        Math.toRadians(-sel.rotationDeg.toDouble()),
                                    )
                                    // The resize handle is the bottom-right corner and exists only
                                    // for boxed items.
                                    resizing = sel.boxed && hypot(lx - sb.r * baseWidthPx, ly - sb.b * baseHeightPx) < reach
                                    // The rotate handle sits 2.2 reach above the top edge's
                                    // middle, the same offset drawSelection uses for its stem, and
                                    // only images and stamps have it.
                                    rotating = !resizing && sel.boxed && (sel is ImageItem || sel is StampItem) &&
                                        hypot(lx - sb.cu * baseWidthPx, ly - (sb.t * baseHeightPx - reach * 2.2f)) < reach
                                    // Touching the item's body with no padding starts a move; it
                                    // is checked only after both handles miss.
                                    moving = !resizing && !rotating && sb.contains(lx / baseWidthPx, ly / baseHeightPx, 0f)
                                }

                                do {
                                    val event = awaitPointerEvent()
                                    // More than one pointer in the event switches the gesture to
                                    // zoom.
                                    if (event.changes.size > 1) {
                                        // A second finger turns any gesture into pinch zoom and pan.
                                        pinched = true
                                        liveInk.value = emptyList()
                                        liveShape.value = null
                                        liveRect.value = null
                                        scale.floatValue = scale.floatValue * event.calculateZoom()
                                        // Pan inside the scaled layer comes in unscaled units, so
                                        // it is multiplied by scale; at scale 2, 10 local px
                                        // becomes 20 screen px.
                                        offset.value = clampOffset(offset.value + event.calculatePan() * scale.floatValue, scale.floatValue)
                                        event.changes.forEach { it.consume() }
                                    } else if (!pinched) {
                                        val change = event.changes.first()
                                        u = change.position.x / baseWidthPx
                                        v = change.position.y / baseHeightPx
                                        when {
                                            // Resize, rotate and move each rebuild from sel as
                                            // captured at the down, so repeated updates don't
                                            // compound; the edit is closed by endChange when the
                                            // finger lifts.
                                            sel != null && sb != null && resizing -> state.update(resize(sel, u, v, aspect))
                                            sel != null && sb != null && rotating -> {
                                                // Angle from the item centre to the pointer in
                                                // pixels, plus 90 so straight up is 0; a pointer
                                                // directly right of the centre gives atan2 = 0, so
                                                // 90.
                                                val deg = Math.toDegrees(atan2((v - sb.cv) * baseHeightPx, (u - sb.cu) * baseWidthPx).toDouble()).toFloat() + 90f
                                                state.update(sel.withRotation(snapAngle(deg)))
                                            }
                                            sel != null && sb != null && moving ->
                                                state.update(sel.moved(u - u0, v - v0))
                                            tool == Tool.Pen || tool == Tool.Highlighter -> {
                                                ink.add(NPoint(u, v))
                                                // Publishes a fresh copy of the list so the state
                                                // changes and the canvas redraws.
                                                liveInk.value = ink.toList()
                                            }
                                            // Erasing happens live: each move event removes at
                                            // most one hit item.
                                            tool == Tool.Eraser -> erase(state, pageIdx, u, v, aspect)
                                            // Min/max order the corners, so the rect is valid
                                            // whichever way the drag goes.
                                            tool == Tool.Cover -> liveRect.value = RectN(min(u0, u), min(v0, v), max(u0, u), max(v0, v))
                                            tool == Tool.Line || tool == Tool.Arrow || tool == Tool.Rect || tool == Tool.Ellipse ->
                                                liveShape.value = ShapeItem(
                                                    id = 0L, page = pageIdx, kind = shapeOf(tool), a = NPoint(u0, v0), b = NPoint(u, v),
                                                    color = state.color, widthPt = state.widthPt,
                                                )
                                        }
                                        // Consumed so the outer pan handler ignores single-finger
                                        // tool moves.
                                        change.consume()
                                    }
                                } while (event.changes.any { it.pressed })

                                if (!pinched) {
                                    when {
                                        // Ends the run of live updates the drag made.
                                        resizing || rotating || moving -> state.endChange()
                                        tool == Tool.Eraser -> Unit
                                        tool == Tool.Pen || tool == Tool.Highlighter -> {
                                            val hl = tool == Tool.Highlighter
                                            // A plain tap leaves only the down point, so no ink
                                            // item is added.
                                            if (ink.size > 1) {
                                                state.add(
                                                    InkItem(
                                                        id = newId(), page = pageIdx, points = simplify(ink, 0.002f),
                                                        color = if (hl) state.highlightColor else state.color,
                                                        widthPt = if (hl) state.highlightWidthPt else state.widthPt, highlighter = hl,
                                                    )
                                                )
                                            }
                                        }
                                        // Passes the rect with the text line found at its cu/cv
                                        // point; lineAt may return null.
                                        tool == Tool.Cover -> liveRect.value?.let { r -> onCover(r, lineAt(pageIdx, r.cu, r.cv)) }
                                        tool == Tool.Line || tool == Tool.Arrow || tool == Tool.Rect || tool == Tool.Ellipse ->
                                            liveShape.value?.let { state.add(it.copy(id = newId())) }
                                        tool == Tool.Text -> {
                                            // Takes the last match in pageItems order, so a tap on
                                            // an existing text box edits it.
                                            val existing = state.pageItems(pageIdx).filterIsInstance<TextItem>()
                                                .lastOrNull { it.bounds(aspect).contains(u0, v0, 0f) }
                                            // With no hit, the anchor is 200 x 24 page units from
                                            // the tap; e.g. a 612-wide page gives a width fraction
                                            // of 200 / 612 ≈ 0.327.
                                            onRequestText(existing, existing?.bounds(aspect) ?: RectN(u0, v0, u0 + 200f / psize.w, v0 + 24f / psize.h))
                                        }
                                        tool == Tool.Note -> {
                                            val existing = state.pageItems(pageIdx).filterIsInstance<NoteItem>()
                                                .lastOrNull { it.bounds(aspect).contains(u0, v0, 0.01f) }
                                            onRequestNote(existing, u0, v0)
                                        }
                                        else -> state.select(state.pageItems(pageIdx).lastOrNull { it.bounds(aspect).contains(u0, v0, 0.005f) }?.id)
                                    }
                                }
                                // Previews are cleared after every gesture, pinched or not.
                                liveInk.value = emptyList()
                                liveShape.value = null
                                liveRect.value = null
                            }
                        },
                ) {
                    // ItemPainter and the selection helpers draw with android.graphics.Paint, so
                    // they get the framework canvas.
                    val nc = drawContext.canvas.nativeCanvas
                    val cw = size.width; val ch = size.height
                    val pageWidthPt = renderer.sizes[pageIdx].w
                    // Items are drawn in list order, so later items paint over earlier ones.
                    for (item in state.items) if (item.page == pageIdx) painter.draw(nc, item, cw, ch, pageWidthPt)
                    if (liveInk.value.isNotEmpty()) {
                        val hl = state.tool == Tool.Highlighter
                        // Chooses colour and width the same way as the ink commit, so the preview
                        // matches the result.
                        painter.draw(nc, InkItem(id = 0L, page = pageIdx, points = liveInk.value, color = if (hl) state.highlightColor else state.color, widthPt = if (hl) state.highlightWidthPt else state.widthPt, highlighter = hl), cw, ch, pageWidthPt)
                    }
                    liveShape.value?.let { painter.draw(nc, it, cw, ch, pageWidthPt) }
                    liveRect.value?.let { r ->
                        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            // Stroke and dash lengths are divided by zoom so the cover outline
                            // looks the same at any scale.
                            style = Paint.Style.STROKE; strokeWidth = 2f / scale.floatValue
                            color = 0xFF4F8CFF.toInt(); pathEffect = DashPathEffect(floatArrayOf(10f / scale.floatValue, 8f / scale.floatValue), 0f)
                        }
                        nc.drawRect(r.l * cw, r.t * ch, r.r * cw, r.b * ch, p)
                    }
                    // The selection frame is drawn last, on top of every item and preview.
                    state.selectedItem()?.takeIf { it.page == pageIdx }?.let { sel ->
                        drawSelection(nc, sel, cw, ch, aspect, scale.floatValue, density.density)
                    }
                }
            }
        }
    }
}

private fun shapeOf(t: Tool): ShapeKind = when (t) {
    // Any tool not listed maps to Ellipse; it is only called for the four shape tools.
    Tool.Line -> ShapeKind.Line; Tool.Arrow -> ShapeKind.Arrow; Tool.Rect -> ShapeKind.Rect; else -> ShapeKind.Ellipse
}

/**
 * Wraps the angle into [0, 360), snaps anything within 4° of a right angle, then maps to (-180,
 * 180]; e.g. -3 becomes 357, snaps to 360 % 360 = 0, and 200 becomes -160.
 */
internal fun snapAngle(a: Float): Float {
    val m = ((a % 360f) + 360f) % 360f
    return listOf(0f, 90f, 180f, 270f, 360f).fold(m) { acc, t -> if (kotlin.math.abs(acc - t) < 4f) t % 360f else acc }
        .let { if (it > 180f) it - 360f else it }
}

/**
 * Rotates (x, y) about (cx, cy); with y pointing down, a positive angle turns clockwise, as
 * Canvas.rotate does.
 */
private fun rotatePoint(x: Float, y: Float, cx: Float, cy: Float, rad: Double): Pair<Float, Float> {
    val co = cos(rad).toFloat(); val si = sin(rad).toFloat()
    val dx = x - cx; val dy = y - cy
    return (cx + dx * co - dy * si) to (cy + dx * si + dy * co)
}

/**
 * Keeps the top-left corner and moves the bottom-right toward (u, v); item kinds other than
 * images, stamps and text come back unchanged.
 */
internal fun resize(item: Item, u: Float, v: Float, aspect: Float): Item {
    val b = item.bounds(aspect)
    return when (item) {
        is ImageItem, is StampItem -> {
            // Images and stamps keep their current height-to-width ratio; e.g. w 0.2, h 0.1, l 0.1
            // dragged to u 0.5 gives width 0.4 and height 0.2.
            val ratio = b.h / maxOf(0.0001f, b.w)
            val nw = maxOf(0.03f, u - b.l)
            item.withRect(RectN(b.l, b.t, b.l + nw, b.t + nw * ratio))
        }
        is TextItem -> item.withRect(RectN(b.l, b.t, maxOf(b.l + 0.03f, u), maxOf(b.t + 0.01f, v)))
        else -> item
    }
}

internal fun erase(state: EditorState, page: Int, u: Float, v: Float, aspect: Float) {
    // Finds the last item under the point; a call removes at most one item.
    val hit = state.pageItems(page).lastOrNull { item ->
        when (item) {
            is InkItem -> item.points.any { p -> hypot(p.u - u, (p.v - v) / aspect) < 0.015f }
            is ShapeItem -> distToSegment(u, v, item.a, item.b) < 0.015f || (item.kind != ShapeKind.Line && item.kind != ShapeKind.Arrow && item.bounds(aspect).contains(u, v, 0.01f))
            else -> item.bounds(aspect).contains(u, v, 0.005f)
        }
    }
    hit?.let { state.remove(it.id) }
}

private fun distToSegment(u: Float, v: Float, a: NPoint, b: NPoint): Float {
    val dx = b.u - a.u; val dy = b.v - a.v
    val len2 = dx * dx + dy * dy
    // Zero length means a and b coincide, so the distance to a is used.
    if (len2 == 0f) return hypot(u - a.u, v - a.v)
    // Projects the point onto the segment and clamps to its ends; e.g. a (0,0), b (1,0) and point
    // (2,1) give t = 1 and distance √2.
    val t = (((u - a.u) * dx + (v - a.v) * dy) / len2).coerceIn(0f, 1f)
    return hypot(u - (a.u + t * dx), v - (a.v + t * dy))
}

fun simplify(pts: List<NPoint>, eps: Float): List<NPoint> {
    // Fewer than three points are returned as they are; otherwise the first and last points are
    // always kept.
    if (pts.size < 3) return pts
    val out = ArrayList<NPoint>(pts.size); out.add(pts.first())
    // Compares with the last kept point, not the previous input; e.g. u 0, 0.001, 0.0025, 0.003
    // with eps 0.002 drops 0.001 only.
    for (i in 1 until pts.size - 1) if (hypot(pts[i].u - out.last().u, pts[i].v - out.last().v) >= eps) out.add(pts[i])
    out.add(pts.last()); return out
}

private fun drawSelection(nc: android.graphics.Canvas, sel: Item, w: Float, h: Float, aspect: Float, scale: Float, density: Float) {
    val b = sel.bounds(aspect)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Stroke, dash and handle sizes are divided by zoom so they stay constant on screen.
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density / scale
        color = 0xFF4F8CFF.toInt(); pathEffect = DashPathEffect(floatArrayOf(8f * density / scale, 5f * density / scale), 0f)
    }
    // Rotating the canvas about the item centre draws the frame and handles in the same unrotated
    // frame the hit test uses.
    nc.save(); nc.rotate(sel.rotationDeg, b.cu * w, b.cv * h)
    nc.drawRect(b.l * w, b.t * h, b.r * w, b.b * h, p)
    if (sel.boxed) {
        val handle = 9f * density / scale
        val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF4F8CFF.toInt() }
        val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f * density / scale }
        // resize handle (bottom-right) + rotate handle (top, with stem) for images and stamps
        nc.drawCircle(b.r * w, b.b * h, handle, fillP); nc.drawCircle(b.r * w, b.b * h, handle, ringP)
        if (sel is ImageItem || sel is StampItem) {
            // The stem top matches the rotate hit point in EditorPage, 22 dp times 2.2 above the
            // top edge.
            val rh = b.t * h - 22f * density / scale * 2.2f
            nc.drawLine(b.cu * w, b.t * h, b.cu * w, rh, p)
            nc.drawCircle(b.cu * w, rh, handle, fillP); nc.drawCircle(b.cu * w, rh, handle, ringP)
        }
    }
    // Undoes the rotation so later drawing is not turned.
    nc.restore()
}
