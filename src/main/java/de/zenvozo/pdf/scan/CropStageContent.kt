/*
 * Renders an interactive crop editor in Compose: the captured image is scaled into a black view, a
 * four-corner quad is drawn over it with the outside shaded, and buttons reset or commit that
 * quad. The pieces share state through the holders passed in. The gesture handler receives quad
 * and active, the Canvas reads both on every redraw, and onSizeChanged writes viewSize. Quad
 * points stay in image coordinates and go through Transform only when drawn. Apply orders the
 * corners, checks them, and either hands them to the model or shows a toast.
 */
package de.zenvozo.pdf.scan

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.Uca
import kotlin.math.roundToInt

/**
 * The crop screen: the image with draggable corner handles, the shaded area outside the quad,
 * a magnifier for the active handle, the reset buttons and the cancel/apply row.
 */
internal class CropStageContent(
    private val model: ScanViewModel,
    /** Maps image coordinates to view coordinates. */
    private val transform: Transform?,
    private val quad: MutableState<List<Pt>>,
    private val grabRadius: Float,
    private val w: Double,
    private val h: Double,
    private val viewSize: MutableState<IntSize>,
    private val active: MutableIntState,
    private val image: State<ImageBitmap?>,
    private val capture: Capture,
    private val mode: ScanMode.Crop,
    private val toast: (String) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Box(Modifier.padding(pad).fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The pointerInput key is transform, so the gesture coroutine restarts whenever a
                // new transform arrives, and dragging never uses an outdated image-to-view
                // mapping.
                Box(
                    Modifier.weight(1f).fillMaxWidth().background(Color.Black)
                        .onSizeChanged { viewSize.value = it }
                        .pointerInput(transform) { cropGestures(transform, grabRadius, quad, active, w, h) },
                ) {
                    val accent = Uca.Accent
                    Canvas(Modifier.fillMaxSize()) {
                        // Until both the bitmap and a transform exist, the lambda returns early
                        // and only the black background shows.
                        val bmp = image.value ?: return@Canvas
                        val t = transform ?: return@Canvas
                        // The whole uncropped image.
                        val o = IntOffset(t.dx.roundToInt(), t.dy.roundToInt())
                        // The destination size is the image size times scale, rounded; for
                        // example, a 4000×3000 image at scale 0.25 fills 1000×750 view pixels
                        // starting at (dx, dy).
                        val sz = IntSize((t.scale * w).roundToInt(), (t.scale * h).roundToInt())
                        drawImage(
                            bmp, dstOffset = o, dstSize = sz,
                            filterQuality = FilterQuality.Medium,
                        )
                        // Each corner is mapped from image to view coordinates here. Everything
                        // below indexes handles 0..3, so quad must hold at least four points.
                        val pts = quad.value.map { t.map(it) }
                        val handles = pts.map { Offset(it.x.toFloat(), it.y.toFloat()) }
                        val poly = Path().apply {
                            moveTo(handles[0].x, handles[0].y)
                            for (i in 1..3) lineTo(handles[i].x, handles[i].y)
                            close()
                        }
                        val shade = Path().apply {
                            // With even-odd filling, pixels inside both the image rectangle and
                            // the polygon are covered twice and stay clear. Only the part of the
                            // image outside the quad is darkened.
                            fillType = PathFillType.EvenOdd
                            addRect(
                                Rect(
                                    o.x.toFloat(), o.y.toFloat(),
                                    (o.x + sz.width).toFloat(), (o.y + sz.height).toFloat(),
                                ),
                            )
                            addPath(poly)
                        }
                        // The shade is drawn before the outline and handles so that they stay
                        // fully visible on top of it.
                        drawPath(shade, Color.Black.copy(alpha = 0.45f))
                        drawPath(poly, accent, style = Stroke(width = 2.dp.toPx()))
                        // The held handle grows from 12dp to 16dp. Its translucent halo adds
                        // another 8dp, giving 24dp instead of 20dp.
                        handles.forEachIndexed { i, c ->
                            val r = if (i == active.intValue) 16.dp.toPx() else 12.dp.toPx()
                            drawCircle(Color.White.copy(alpha = 0.35f), radius = r + 8.dp.toPx(), center = c)
                            drawCircle(Color.White, radius = r, center = c)
                            drawCircle(accent, radius = r, center = c, style = Stroke(width = 3.dp.toPx()))
                        }
                        // Any value outside 0..3 means no handle is held, so no magnifier is
                        // drawn.
                        if (active.intValue in 0..3) {
                            val a = active.intValue
                            // The magnifier receives the held handle plus the image's on-screen
                            // offset and size, since it works in view coordinates like the rest of
                            // the drawing.
                            magnifier(bmp, handles[a], o, sz, handles, accent)
                        }
                    }
                }
                Text(
                    stringResource(R.string.scan_crop_hint),
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This writes the full-image quad into the shared state, and the canvas and
                    // the gestures both pick it up on the next recomposition.
                    TextButton(
                        onClick = { quad.value = ScanGeometry.fullQuad(w, h) },
                        Modifier.heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.scan_crop_full), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    // The button appears only when the capture carries a detected quad, and it
                    // restores that quad exactly.
                    capture.detected?.let { det ->
                        TextButton(onClick = { quad.value = det }, Modifier.heightIn(min = 48.dp)) {
                            Text(stringResource(R.string.scan_crop_detected), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both action buttons are disabled while the model is working, which keeps a
                    // second cancel or apply from starting mid-operation.
                    OutlinedButton(
                        onClick = { model.cancelCrop(mode) },
                        Modifier.weight(1f).height(52.dp),
                        enabled = !model.working,
                    ) { CancelLabel(mode) }
                    // Corners are ordered first, so the convexity and area checks see them in a
                    // consistent order. For example, a 4000×3000 image needs an area of at least
                    // 120000 square image units.
                    Button(
                        onClick = {
                            val corners = ScanGeometry.order(quad.value)
                            // Refuse a non-convex quad or one covering less than 1% of the image.
                            if (!ScanGeometry.isConvex(corners) || ScanGeometry.area(corners) < w * 0.01 * h) {
                                toast(context.getString(R.string.scan_crop_invalid))
                            } else {
                                // Only the ordered corners are passed on; quad itself is left as
                                // the user placed it.
                                model.applyCrop(mode, corners)
                            }
                        },
                        Modifier.weight(1f).height(52.dp),
                        enabled = !model.working,
                    ) { Text(stringResource(R.string.scan_crop_apply), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                }
            }
            // Declared after the Column inside the same Box, the overlay draws on top of the whole
            // screen while work runs.
            if (model.working) WorkingOverlay()
        }
    }
}
