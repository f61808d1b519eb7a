/*
 * Builds the settings for turning PDF pages into images, and every change is written straight into
 * state objects that the caller owns. The format chips and the DPI slider are always shown, while
 * the quality slider appears only when png is false. A size hint takes the lowest selected page
 * index, looks up that page's size in vm.pageSizes and passes it to ScanGeometry.renderSize with
 * the current DPI and maxPixels. Because the hint reads dpi, it updates as the slider moves.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.scan.ScanGeometry
import kotlin.math.roundToInt

@Composable
internal fun ColumnScope.DpiQualityControls(
    dpi: MutableIntState,
    quality: MutableIntState,
    vm: PdfToImagesViewModel,
    png: MutableState<Boolean>,
    maxPixels: Long,
) {
    // Format: PNG vs JPEG.
    ChipRowCompact { PngFormatChips(png) }

    // DPI / pixel size.
    Text(stringResource(R.string.img_dpi, dpi.intValue), style = MaterialTheme.typography.labelLarge)
    // The slider is continuous over 72 to 300, so each value is rounded before it is stored; for
    // example, 150.6 becomes 151.
    Slider(
        value = dpi.intValue.toFloat(),
        onValueChange = remember(dpi) { { value: Float -> dpi.intValue = value.roundToInt() } },
        valueRange = 72f..300f,
    )

    // JPEG quality only applies when JPEG is selected.
    if (!png.value) {
        Text(stringResource(R.string.img_quality, quality.intValue), style = MaterialTheme.typography.labelLarge)
        // Eleven steps split 40 to 100 into twelve gaps of 5, which gives stops at 40, 45 and so
        // on up to 100.
        Slider(
            value = quality.intValue.toFloat(),
            onValueChange = remember(quality) { { value: Float -> quality.intValue = value.roundToInt() } },
            valueRange = 40f..100f,
            steps = 11,
        )
    }

    // Output pixel size of the first selected page.
    vm.selection.minOrNull()?.let { firstSelected ->
        val (w, h) = vm.pageSizes[firstSelected]
        val (rw, rh) = ScanGeometry.renderSize(w, h, dpi.intValue, maxPixels)
        Text(
            stringResource(R.string.img_size_hint, rw, rh),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
