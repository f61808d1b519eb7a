/*
 * Two chips drive one boolean, so exactly one of them shows as selected. PNG sets the value to
 * true and JPEG sets it to false, and tapping the chip that is already chosen writes the same
 * value again.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

@Composable
internal fun PngFormatChips(png: MutableState<Boolean>) {
    Chip(
        label = stringResource(R.string.img_fmt_png),
        selected = png.value,
        onClick = remember(png) { { png.value = true } },
    )
    Chip(
        label = stringResource(R.string.img_fmt_jpeg),
        selected = !png.value,
        onClick = remember(png) { { png.value = false } },
    )
}
