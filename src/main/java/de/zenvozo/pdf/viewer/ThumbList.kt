/*
 * Draws the sidebar's page thumbnails as a lazy column. Each item is rendered through the page
 * source at the fixed THUMB_PX width once it is composed. Until the bitmap arrives, or if
 * rendering returns null, the item shows a blank box with the page's aspect ratio, so the layout
 * does not jump. The current page gets a thicker primary border, the list follows it when it
 * changes, and a tap reports the page index through onClick.
 */
package de.zenvozo.pdf.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Thumbnails share one small width, so the source's cache keeps them apart from the full pages.
private const val THUMB_PX = 192

/** The sidebar's page thumbnails; the current page is outlined and a tap jumps to that page. */
@Composable
fun ThumbList(src: PageSource, current: Int, night: Boolean, onClick: (Int) -> Unit, modifier: Modifier) {
    val state = rememberLazyListState()
    // Keeps the current page's thumbnail in view while the pages scroll.
    LaunchedEffect(current) { state.animateScrollToItem(current) }
    LazyColumn(
        modifier,
        state = state,
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One item per page, and sizes is read by the same index, so the source must give a size
        // for every page, as PageRenderer does.
        items(src.pageCount) { i ->
            var bmp by remember(src, i) { mutableStateOf<Bitmap?>(null) }
            // Keyed on the source and the page, so a new source after an edit renders again
            // instead of keeping the old bitmap.
            LaunchedEffect(src, i) { bmp = src.render(i, THUMB_PX) }
            val size = src.sizes[i]
            Column(Modifier.fillMaxWidth().clickable { onClick(i) }, horizontalAlignment = Alignment.CenterHorizontally) {
                // aspectRatio takes width over height: an A4 page of 595 by 842 points gives about
                // 0.707, so a box 180dp wide is about 255dp tall.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(size.w / size.h)
                        .background(if (night) Color(0xFF151515) else Color.White)
                        .border(if (i == current) 2.dp else 0.5.dp,
                            if (i == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
                ) {
                    bmp?.let {
                        // FillBounds stretches the bitmap to fill the box; the bitmap's height
                        // came from the same page ratio, so only rounding is off.
                        Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
                            colorFilter = if (night) NightFilter else null)
                    }
                }
                Text("${i + 1}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
