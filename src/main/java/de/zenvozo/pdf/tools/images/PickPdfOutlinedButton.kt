/*
 * Offers an outlined picker button: a tap calls launcher.launch with the single "application/pdf"
 * MIME type inside runCatching, so a thrown exception is swallowed. The result is delivered to the
 * launcher's own callback.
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

@Composable
private fun PickPdfOutlinedButton(
    scope: BoxScope,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    OutlinedButton(
        onClick = remember(scope, launcher) { { runCatching { launcher.launch(arrayOf("application/pdf")) } } },
        modifier = Modifier.height(48.dp),
    ) {
        Text(stringResource(R.string.img_choose_pdf))
    }
}
