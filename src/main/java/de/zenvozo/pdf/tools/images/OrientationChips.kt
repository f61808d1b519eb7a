/*
 * Shows the orientation choices as three chips, auto, portrait and landscape. Each chip's selected
 * flag compares vm.orientation with its own value, and its click lambda sets that value, so
 * exactly one chip matches at a time.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.zenvozo.pdf.R
import de.zenvozo.pdf.scan.PageOrientation

/** Page orientation: auto / portrait / landscape. */
@Composable
internal fun OrientationChips(vm: ImagesToPdfViewModel) {
    Chip(
        stringResource(R.string.img_orient_auto), vm.orientation == PageOrientation.AUTO
    ) { vm.orientation = PageOrientation.AUTO }
    Chip(
        stringResource(R.string.img_orient_portrait), vm.orientation == PageOrientation.PORTRAIT
    ) { vm.orientation = PageOrientation.PORTRAIT }
    Chip(
        stringResource(R.string.img_orient_landscape), vm.orientation == PageOrientation.LANDSCAPE
    ) { vm.orientation = PageOrientation.LANDSCAPE }
}
