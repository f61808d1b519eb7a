/*
 * Draws one selectable page tile for the export grid. The tile takes its shape from the page's
 * aspect ratio in vm.pageSizes, so the grid can lay out before any image is ready. The thumbnail
 * loads asynchronously through vm.thumbnail and fills in when it arrives. The cell keeps no
 * selection state of its own: it shows selected with a thicker primary border and a check mark,
 * and a tap only calls onToggle. toggleable and semantics together give screen readers the page
 * label and its selected state.
 */
package de.zenvozo.pdf.tools.images

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/** One page of the grid: its thumbnail, number and selection mark; tapping toggles the selection. */
@Composable
fun PageCell(vm: PdfToImagesViewModel, pageIndex: Int, selected: Boolean, onToggle: () -> Unit) {
    // 96 dp matches the grid's minimum column width and is converted to pixels for the current
    // density. For example, at density 2.625 it becomes 252 px.
    val widthPx = with(LocalDensity.current) { 96.dp.roundToPx() }
    // The state starts at null and restarts when vm or pageIndex changes. Until the thumbnail
    // arrives, the tile shows only its white background and number.
    val thumb by produceState<Bitmap?>(null, vm, pageIndex) { value = vm.thumbnail(pageIndex, widthPx) }
    // When the index has no known size, the fallback ratio of 1.0 to 1.41 gives a portrait tile
    // about 0.71 as wide as it is tall.
    val (w, h) = vm.pageSizes.getOrElse(pageIndex) { 1.0 to 1.41 }
    val label = stringResource(R.string.page_n, pageIndex + 1)
    val state = stringResource(if (selected) R.string.img_state_selected else R.string.img_state_not_selected)
    val shape = RoundedCornerShape(8.dp)
    // The width-to-height ratio is clamped to 0.33..3, so a 100 × 1000 strip (0.1) is shown at
    // 0.33, at most three times as tall as it is wide. clip comes before background, so the white
    // fill follows the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio((w / h).toFloat().coerceIn(0.33f, 3f))
            .clip(shape)
            .background(Color.White)
            .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, shape)
            .toggleable(value = selected, onValueChange = { onToggle() })
            .semantics { contentDescription = label; stateDescription = state },
    ) {
        // Fit keeps the whole page visible inside the 3 dp inset. The image has no description of
        // its own because the box's semantics already carries the page label.
        thumb?.let { Image(it.asImageBitmap(), null, Modifier.padding(3.dp), contentScale = ContentScale.Fit) }
        // The check icon sits in the top-right corner and appears only for selected pages.
        if (selected) {
            Icon(
                Icons.Filled.CheckCircle, null,
                Modifier.align(Alignment.TopEnd).padding(4.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The 1-based page number sits on a dark badge in the bottom-left corner, so it stays
        // readable over white pages.
        Text(
            (pageIndex + 1).toString(),
            Modifier.align(Alignment.BottomStart)
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(topEnd = 6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
