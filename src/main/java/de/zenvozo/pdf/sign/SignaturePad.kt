/*
 * Lets the user draw a signature and turns it into a bitmap. The dialog turns pointer input into
 * strokes of InkPoint (x, y, pressure) in the pad's pixel coordinates and draws them live through
 * drawStrokes on the native canvas. On Apply, strokesToBitmap crops them into a transparent bitmap
 * that goes to onDone. Because the screen and the export both draw through drawStrokes, the bitmap
 * looks like what was drawn, with pressure setting the width through widthFor. The dialog holds
 * its own state: finished strokes, the stroke in progress, the ink colour and the measured pad
 * size. MaybeDialog decides whether the content sits in a real Dialog or inline.
 */
package de.zenvozo.pdf.sign

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.zenvozo.pdf.R
import kotlin.math.max

/**
 * Both inks are compared by equality in the colour dots to decide which dot shows as selected.
 */
val SignatureBlack = Color(0xFF111111)
val SignatureBlue = Color(0xFF1A3FA8)

/**
 * Maps pressure, clamped to 0..1, linearly onto 0.55..1.45 times base; with base 5, p=0 gives
 * 2.75, p=0.5 gives 5.0 and p=1 gives 7.25.
 */
private fun widthFor(base: Float, p: Float): Float = base * (0.55f + 0.9f * p.coerceIn(0f, 1f))

/** Draw strokes (pressure-dependent thickness) on [canvas], scaling logical coords. */
fun drawStrokes(
    canvas: Canvas,
    strokes: List<List<InkPoint>>,
    color: Int,
    base: Float,
    scale: Float = 1f,
    dx: Float = 0f,
    dy: Float = 0f,
) {
    // One Paint is reused for every stroke; its style is switched to FILL for single-point dots
    // and set back to STROKE afterwards.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.style = Paint.Style.STROKE
        this.strokeCap = Paint.Cap.ROUND
        this.strokeJoin = Paint.Join.ROUND
    }
    for (stroke in strokes) {
        if (stroke.isEmpty()) continue
        // A tap yields a one-point stroke, drawn as a filled dot whose diameter equals the
        // pressure width at that point.
        if (stroke.size == 1) {
            paint.style = Paint.Style.FILL
            val p = stroke[0]
            // Every coordinate is shifted by (dx, dy) first and then multiplied by scale, so the
            // point (dx, dy) lands at the canvas origin.
            canvas.drawCircle((p.x - dx) * scale, (p.y - dy) * scale,
                widthFor(base, p.p) * scale / 2f, paint)
            paint.style = Paint.Style.STROKE
            continue
        }
        // Quadratic segments through the midpoints, each point acting as control point.
        var start = stroke[0]
        // For points A, B, C: the first curve runs from A to mid(A,B) with A as control point, the
        // next from mid(A,B) through B to mid(B,C), and the tail line then reaches C. Each piece
        // is its own path with the width of its control point, so thickness changes step by step
        // and round caps hide the seams.
        for (i in 1 until stroke.size) {
            val prev = stroke[i - 1]
            val cur = stroke[i]
            // The midpoint ends this segment and becomes the start of the next one.
            val mid = InkPoint((prev.x + cur.x) / 2f, (prev.y + cur.y) / 2f, (prev.p + cur.p) / 2f)
            val path = Path()
            path.moveTo((start.x - dx) * scale, (start.y - dy) * scale)
            path.quadTo((prev.x - dx) * scale, (prev.y - dy) * scale,
                (mid.x - dx) * scale, (mid.y - dy) * scale)
            paint.strokeWidth = widthFor(base, prev.p) * scale
            canvas.drawPath(path, paint)
            start = mid
        }
        // The loop stops at the last midpoint, so a straight line closes the remaining
        // half-segment to the final point.
        val last = stroke.last()
        paint.strokeWidth = widthFor(base, last.p) * scale
        canvas.drawLine((start.x - dx) * scale, (start.y - dy) * scale,
            (last.x - dx) * scale, (last.y - dy) * scale, paint)
    }
}

/** Render strokes (logical coords, w=600 pad) to a cropped, padded transparent bitmap. */
fun strokesToBitmap(
    strokes: List<List<InkPoint>>,
    color: Int,
    base: Float,
    maxW: Int = 1600,
    maxH: Int = 640,
): Bitmap? {
    // All points are flattened only to find the bounding box; with no points at all there is
    // nothing to render and null is returned, which the dialog checks.
    val all = strokes.flatten()
    if (all.isEmpty()) return null
    // A margin of two base widths on each side keeps thick strokes at the edges inside the bitmap,
    // since the widest half-width is 0.725 base.
    val pad = base * 2f
    val minX = all.minOf { it.x } - pad
    val minY = all.minOf { it.y } - pad
    val maxX = all.maxOf { it.x } + pad
    val maxY = all.maxOf { it.y } + pad
    val w = maxX - minX
    val h = maxY - minY
    // Upscaling is capped at 2x and the result must fit maxW by maxH; a 400x100 box gives min(2,
    // 4, 6.4) = 2 and an 800x200 bitmap, while a 1000x200 box gives 1.6 and a 1600x320 bitmap.
    val scale = minOf(2f, maxW / w, maxH / h)
    // Each side is at least one pixel; a freshly created ARGB_8888 bitmap starts transparent.
    val bmp = Bitmap.createBitmap(
        max(1, (w * scale).toInt()), max(1, (h * scale).toInt()),
        Bitmap.Config.ARGB_8888,
    )
    // Passing minX and minY as the offset moves the padded box's corner to the bitmap origin.
    drawStrokes(Canvas(bmp), strokes, color, base, scale, minX, minY)
    return bmp
}

/**
 * Dialog for drawing a signature: a white pad with a baseline and hint,
 * black/blue colour dots, undo, clear, cancel/apply.
 */
@Composable
fun SignatureDrawDialog(
    onDone: (Bitmap) -> Unit,
    onDismiss: () -> Unit,
    title: String = stringResource(R.string.sig_draw_title),
    strokes: List<List<InkPoint>> = emptyList(),
    embedded: Boolean = false,
) {
    // Stroke width is 5 units per 600 pixels of pad width, so lines grow and shrink with the pad.
    val base = 5f
    // Handed-in strokes are copied once on first composition; remember has no key, so later
    // changes to the parameter are ignored.
    val allStrokes = remember { mutableStateListOf<List<InkPoint>>().apply { addAll(strokes) } }
    // The stroke in progress is replaced by a new list on every move, so each change is a state
    // write that redraws the canvas.
    var current by remember { mutableStateOf<List<InkPoint>>(emptyList()) }
    var inkColor by remember { mutableStateOf(SignatureBlack) }
    var padSize by remember { mutableStateOf(IntSize.Zero) }

    MaybeDialog(embedded, onDismiss) {
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 720.dp),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2.5f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
                        .semantics { contentDescription = "signature pad" },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Canvas(
                        modifier = Modifier
                            .matchParentSize()
                            // The pad size is kept for the export scale when Apply is pressed,
                            // also when strokes were handed in and the pad was never touched.
                            .onSizeChanged { padSize = it }
                            .pointerInput(Unit) {
                                // Each gesture follows only the first pointer by its id and ends
                                // when that pointer lifts or drops out of the event; the stroke is
                                // then appended to allStrokes.
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    current = listOf(
                                        InkPoint(down.position.x, down.position.y,
                                            down.pressure.coerceIn(0.05f, 1f)),
                                    )
                                    var change = down
                                    while (true) {
                                        val event = awaitPointerEvent()
                                        val c = event.changes.firstOrNull { it.id == change.id }
                                            ?: break
                                        if (!c.pressed) break
                                        // Only real movement adds a point and consumes the change;
                                        // stationary events would only add duplicate points.
                                        if (c.positionChange() != Offset.Zero) {
                                            current = current + InkPoint(
                                                c.position.x, c.position.y,
                                                c.pressure.coerceIn(0.05f, 1f),
                                            )
                                            c.consume()
                                        }
                                        change = c
                                    }
                                    // A stroke of a single tap point is kept too and shows as a
                                    // dot.
                                    allStrokes.add(current)
                                    current = emptyList()
                                }
                            },
                    ) {
                        // Signature baseline.
                        val y = size.height * 0.75f
                        drawLine(
                            color = Color(0x22000000),
                            start = Offset(size.width * 0.08f, y),
                            end = Offset(size.width * 0.92f, y),
                            strokeWidth = 2f,
                            cap = StrokeCap.Round,
                        )
                        // Live rendering on the native canvas (same path as export).
                        val native = drawContext.canvas.nativeCanvas
                        // The stroke in progress is drawn with the finished ones; when it is empty
                        // drawStrokes just skips it.
                        val all = allStrokes.toList() + listOf(current)
                        // For a 1200-pixel-wide pad the base is 1200 * 5 / 600 = 10 pixels, the
                        // same value the export passes as base * scale.
                        drawStrokes(native, all, inkColor.toArgb(),
                            base = size.width * base / 600f)
                    }
                    // The hint shows only while nothing has been drawn, finished or in progress.
                    if (allStrokes.isEmpty() && current.isEmpty()) {
                        Text(
                            stringResource(R.string.sig_draw_hint),
                            modifier = Modifier.align(Alignment.Center),
                            color = Color(0x66000000),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ColorDot(SignatureBlack, selected = inkColor == SignatureBlack,
                        label = stringResource(R.string.color_black)) { inkColor = SignatureBlack }
                    ColorDot(SignatureBlue, selected = inkColor == SignatureBlue,
                        label = stringResource(R.string.color_blue)) { inkColor = SignatureBlue }
                    Spacer(Modifier.weight(1f))
                    // Undo drops the most recent finished stroke; with none left the click does
                    // nothing.
                    IconButton(onClick = { if (allStrokes.isNotEmpty()) allStrokes.removeAt(allStrokes.lastIndex) }) {
                        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.undo))
                    }
                    IconButton(onClick = { allStrokes.clear() }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.clear))
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
                    Spacer(Modifier.size(8.dp))
                    // Apply is enabled only with at least one finished stroke; if the pad was
                    // never measured the export uses a scale of 1, that is a base width of 5.
                    Button(
                        enabled = allStrokes.isNotEmpty(),
                        onClick = {
                            // Scale logical 600-space to the exported bitmap's space.
                            val scale = if (padSize.width > 0) padSize.width / 600f else 1f
                            val bmp = strokesToBitmap(
                                allStrokes.toList(), inkColor.toArgb(), base = base * scale,
                            )
                            if (bmp != null) onDone(bmp)
                        },
                    ) { Text(stringResource(R.string.done)) }
                }
            }
        }
    }
}

/**
 * A 48dp round touch target around a smaller colour dot; when selected the dot grows from 26dp to
 * 30dp and gets a thicker border in the theme's primary colour.
 */
@Composable
fun ColorDot(color: Color, selected: Boolean, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(if (selected) 30.dp else 26.dp)
                .clip(CircleShape)
                .background(color)
                .border(
                    if (selected) 3.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline,
                    CircleShape,
                ),
        )
    }
}

/**
 * When embedded, the content is placed inline in a padded Box and onDismiss goes unused; otherwise
 * a Dialog without the platform default width hosts it, so the Surface's own widthIn of 720dp at
 * most limits it.
 */
@Composable
private fun MaybeDialog(embedded: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    if (embedded) {
        Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) { content() }
    } else {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) { content() }
    }
}
