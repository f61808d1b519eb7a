/*
 * Draws one organiser cell: a thumbnail loaded off the composition by produceState, fitted into a
 * white page of the right proportions, turned by the spec's rotation inside a square box, with a
 * border and check mark when selected and the cell's position below. The page size comes from the
 * same source as the pixels, falling back to A4 in points when it is unknown.
 */
package de.zenvozo.pdf.pages

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.viewer.PageRenderer
import de.zenvozo.pdf.viewer.PageSize
import de.zenvozo.pdf.viewer.PageSource
import java.io.File

/** Thumbnail width in pixels: enough for a grid cell, cheap to render. */
private const val THUMB_PX = 240

/** One page of the organiser: its thumbnail turned by its rotation, its number, and whether it is selected. */
@Composable
internal fun PageCell(
    index: Int, e: Entry, renderer: PageSource, externals: HashMap<File, PageRenderer>, on: Boolean, click: () -> Unit,
) {
    val spec = e.spec
    // Each kind of page has its own source; blank pages have none and stay white.
    val bmp by produceState<Bitmap?>(null, spec) {
        // Keyed by spec, so a rotation, which copies the spec, reloads the thumbnail; an external
        // file missing from externals yields null and a blank white page.
        value = when (spec) {
            is PageSpec.Existing -> renderer.render(spec.index, THUMB_PX)
            is PageSpec.External -> externals[spec.file]?.render(spec.index, THUMB_PX)
            is PageSpec.Image -> decodeThumbnail(spec)
            is PageSpec.Blank -> null
        }
    }
    // An image page's size is known only once its bitmap has decoded, so its first frame uses the
    // A4 fallback.
    val size = when (spec) {
        is PageSpec.Existing -> renderer.sizes.getOrNull(spec.index)
        is PageSpec.External -> externals[spec.file]?.sizes?.getOrNull(spec.index)
        is PageSpec.Blank -> PageSize(spec.w, spec.h)
        is PageSpec.Image -> bmp?.let { PageSize(it.width.toFloat(), it.height.toFloat()) }
    } ?: PageSize(595.28f, 841.89f)
    val accent = MaterialTheme.colorScheme.primary
    // The whole cell, number included, is the click target.
    Column(Modifier.padding(6.dp).clickable(onClick = click), horizontalAlignment = Alignment.CenterHorizontally) {
        // A square box holds the page upright or turned, so rotating never changes the cell's size.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f)
                .border(if (on) 3.dp else 1.dp, if (on) accent else MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // rotate turns only the drawing, not the layout; aspectRatio of w / h keeps the page
            // shape, e.g. 595.28 / 841.89 ≈ 0.71 for portrait A4.
            Box(Modifier.rotate(spec.rotate.toFloat()).aspectRatio(size.w / size.h).background(Color.White)) {
                bmp?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }
            if (on) Icon(Icons.Filled.CheckCircle, null, Modifier.align(Alignment.TopEnd).size(22.dp), tint = accent)
        }
        // The position in the current list, counted from 1, not the page's number in its source
        // file.
        Text("${index + 1}", style = MaterialTheme.typography.labelMedium)
    }
}
