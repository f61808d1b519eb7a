/*
 * Shows the paper size choices, A4, Letter and fit-to-image. Each chip compares vm.paper with its
 * own value to show selection, and its click sets vm.paper.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.zenvozo.pdf.R
import de.zenvozo.pdf.scan.Paper

/** Page size: A4 / Letter / fit-to-image. */
@Composable
internal fun PaperChips(vm: ImagesToPdfViewModel) {
    Chip(
        stringResource(R.string.scan_size_a4), vm.paper == Paper.A4
    ) { vm.paper = Paper.A4 }
    Chip(
        stringResource(R.string.img_size_letter), vm.paper == Paper.LETTER
    ) { vm.paper = Paper.LETTER }
    Chip(
        stringResource(R.string.img_size_fit), vm.paper == Paper.FIT
    ) { vm.paper = Paper.FIT }
}
