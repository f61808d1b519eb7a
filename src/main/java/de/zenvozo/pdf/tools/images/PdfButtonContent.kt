/*
 * Content of the create PDF button: a PDF icon, an 8 dp gap, then a label with the current image
 * count.
 */
package de.zenvozo.pdf.tools.images

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

internal class PdfButtonContent(private val vm: ImagesToPdfViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has no description, so the label beside it carries the meaning.
        Icon(Icons.Filled.PictureAsPdf, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // The image count fills the string's format argument, so three images give a label with 3.
        Text(stringResource(R.string.img_create, vm.items.size))
    }
}
