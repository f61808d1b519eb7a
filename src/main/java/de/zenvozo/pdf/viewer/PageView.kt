/*
 * Draws one PDF page at a given pixel width as a stretched low-resolution base bitmap, a sharper
 * tile covering only the on-screen part once zoom passes the base width, and search-hit rectangles
 * on top. The layout callback stores the visible region in page pixels as state. A launched effect
 * waits for idle scrolling, pauses, then asks the renderer for a tile of that region. Night mode
 * passes both bitmaps through one colour matrix and darkens the background.
 */
package de.zenvozo.pdf.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import de.zenvozo.pdf.pdf.SearchHit
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun PageView(
    renderer: PageSource,
    page: Int,
    widthPx: Int,
    maxSize: Int,
    idle: Boolean,
    night: Boolean,
    hits: List<SearchHit>,
    hit: SearchHit?,
    description: String,
) {
    val density = LocalDensity.current
    val pageW = renderer.sizes[page].w
    val pageH = renderer.sizes[page].h
    // Keeps the page's aspect ratio: a 612×792 page at widthPx 1080 gives 1397.6, rounded to 1398.
    val height = ((pageH * widthPx) / pageW).roundToInt()
    // Caps at maxSize, floors to a multiple of 32, then adds 32, so small width changes share one
    // render: 1080 gives 1056 + 32 = 1088, and 1088 gives 1120.
    val baseW = ((min(widthPx, maxSize) / 32) * 32 + 32)
    // Starts from any cached bitmap so the page shows at once; the effect below replaces it with
    // the baseW render.
    var base by remember(page) { mutableStateOf(renderer.cached(page, baseW) ?: renderer.anyCached(page)) }
    // A tile is drawn at one page width, so a zoom drops it until one at the new width is ready.
    var tile by remember(page, widthPx) { mutableStateOf<Pair<IntArray, Bitmap>?>(null) }
    // Visible part as [left, top, right, bottom] in page pixels, or null when the page is
    // off-screen.
    var visible by remember(page) { mutableStateOf<IntArray?>(null) }

    LaunchedEffect(page, baseW) {
        renderer.render(page, baseW)?.let { base = it }
    }
    // Throttled visible-tile rendering: only the visible region, snapped to
    // a 48px grid, is rendered at full width once scrolling is idle.
    val needsTile = widthPx.toFloat() > baseW * 1.15f
    // A tile is only needed past 15% above baseW, e.g. widthPx above 1251.2 for baseW 1088. The
    // region is keyed as a list because IntArray keys compare by identity.
    LaunchedEffect(page, widthPx, visible?.toList(), idle, needsTile) {
        val region = visible
        // Drops the tile when the base is sharp enough or nothing is visible.
        if (!needsTile || region == null) {
            tile = null
            return@LaunchedEffect
        }
        // While scrolling, the old tile stays and nothing renders; when idle turns true the effect
        // restarts and renders.
        if (!idle) return@LaunchedEffect
        // Any key change during this pause cancels the effect, so rapid region changes never reach
        // the renderer.
        delay(90)
        renderer.renderTile(page, widthPx, region[0], region[1], region[2], region[3])
            ?.let { tile = region to it }
    }

    val currentRegion = visible
    // Shows the tile only while a region is known and the tile's right and bottom edges lie within
    // the current page size.
    val currentTile = tile?.takeIf {
        currentRegion != null && it.first[2] <= widthPx && it.first[3] <= height
    }
    val tileFill = if (night) NightFilter else null

    Box(
        Modifier
            .size(with(density) { widthPx.toDp() }, with(density) { height.toDp() })
            .background(if (night) Color(0xFF151515) else Color.White)
            .semantics { contentDescription = description }
            .onGloballyPositioned { coords ->
                val root = coords.positionInRoot()
                // The root bounds are clipped to what is on screen, so subtracting the page's root
                // position gives the visible part in page coordinates.
                val rect = coords.boundsInRoot()
                if (rect.width <= 0f || rect.height <= 0f) {
                    visible = null
                    return@onGloballyPositioned
                }
                // Snaps outward to 48px: left 100 becomes 96 and right 1000 becomes 1008, then is
                // clamped to the page.
                val grid = 48
                val left = (rect.left - root.x).toInt().coerceAtLeast(0)
                val top = (rect.top - root.y).toInt().coerceAtLeast(0)
                val right = (rect.right - root.x).toInt().coerceAtMost(widthPx)
                val bottom = (rect.bottom - root.y).toInt().coerceAtMost(height)
                val region = intArrayOf(
                    (left / grid) * grid,
                    (top / grid) * grid,
                    (((right + grid - 1) / grid) * grid).coerceAtMost(widthPx),
                    (((bottom + grid - 1) / grid) * grid).coerceAtMost(height),
                )
                val current = visible
                // Assigns only on a content change so equal layout passes do not restart the tile
                // effect.
                if (current == null || !current.contentEquals(region)) {
                    visible = region
                }
            }
    ) {
        // Stretched to fill the box whatever pixel width the base was rendered at.
        base?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                colorFilter = tileFill,
            )
        }
        // Placed at the region's pixel offset and sized by converting its pixel extents to dp.
        currentTile?.let { (region, bitmap) ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .offset { IntOffset(region[0], region[1]) }
                    .size(
                        with(density) { (region[2] - region[0]).toDp() },
                        with(density) { (region[3] - region[1]).toDp() },
                    ),
                contentScale = ContentScale.FillBounds,
                colorFilter = tileFill,
            )
        }
        if (hits.isNotEmpty()) {
            Canvas(Modifier.fillMaxSize()) {
                // Hit coordinates are fractions of the page; the current hit is blue and the
                // others yellow.
                hits.forEach { match ->
                    drawRect(
                        color = if (hit == match) Color(0x804F8CFF) else Color(0x55FFD600),
                        topLeft = Offset(match.x0 * size.width, match.y0 * size.height),
                        size = Size(
                            (match.x1 - match.x0) * size.width,
                            (match.y1 - match.y0) * size.height,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Maps each colour channel c to 235 − 0.9c, so white becomes 5.5 and black 235; alpha is
 * unchanged.
 */
val NightFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            -0.9f, 0f, 0f, 0f, 235f,
            0f, -0.9f, 0f, 0f, 235f,
            0f, 0f, -0.9f, 0f, 235f,
            0f, 0f, 0f, 1f, 0f,
        )
    )
)
