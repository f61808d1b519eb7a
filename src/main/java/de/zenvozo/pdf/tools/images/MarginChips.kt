/*
 * Shows three margin choices. Each Chip receives a label, whether it equals vm.margin, and a
 * lambda that assigns that margin. The choice lives only in the ViewModel until saveOptions runs.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.zenvozo.pdf.R
import de.zenvozo.pdf.scan.Margin

/** Page margin: none / small / large. */
@Composable
internal fun MarginChips(vm: ImagesToPdfViewModel) {
    Chip(
        stringResource(R.string.img_margin_none), vm.margin == Margin.NONE
    ) { vm.margin = Margin.NONE }
    Chip(
        stringResource(R.string.img_margin_small), vm.margin == Margin.SMALL
    ) { vm.margin = Margin.SMALL }
    Chip(
        stringResource(R.string.img_margin_large), vm.margin == Margin.LARGE
    ) { vm.margin = Margin.LARGE }
}
