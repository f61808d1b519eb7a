/*
 * Shows an outlined button that opens a document picker limited to the "application/pdf" MIME type
 * through the given launcher. The picked Uri, or null, goes to whatever callback registered that
 * launcher.
 */
package de.zenvozo.pdf.tools.images

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/** Launches the PDF picker. */
@Composable
private fun LaunchPdfPickerButton(
    scope: BoxScope,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // runCatching drops any exception thrown by launch, so a failed launch leaves the screen
    // unchanged instead of crashing.
    OutlinedButton(
        onClick = remember(scope, launcher) { { runCatching { launcher.launch(arrayOf("application/pdf")) } } },
        modifier = Modifier.height(48.dp),
    ) {
        Text(stringResource(R.string.img_choose_pdf))
    }
}
