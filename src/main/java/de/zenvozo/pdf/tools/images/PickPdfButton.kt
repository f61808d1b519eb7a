/*
 * Offers a filled button that starts the PDF picker through the supplied launcher with the
 * "application/pdf" type. The click handler is remembered with scope and launcher as keys, so it
 * is recreated only when one of them changes.
 */
package de.zenvozo.pdf.tools.images

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

@Composable
internal fun PickPdfButton(scope: BoxScope, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // Any exception from launch is caught by runCatching and discarded.
    Button(
        onClick = remember(scope, launcher) { { runCatching { launcher.launch(arrayOf("application/pdf")) } } },
        modifier = Modifier.height(48.dp),
    ) {
        Text(stringResource(R.string.img_choose_pdf, 'A'))
    }
}
