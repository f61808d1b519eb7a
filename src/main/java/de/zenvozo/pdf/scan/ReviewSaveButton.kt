/*
 * Defines a save button that persists the chosen paper size and JPEG quality, clears showSave, and
 * launches create with a timestamped PDF name.
 */
package de.zenvozo.pdf.scan

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs

@Composable
internal fun ReviewSaveButton(create: ManagedActivityResultLauncher<String, Uri?>, paper: MutableState<String>, quality: MutableIntState, showSave: MutableState<Boolean>) {
    // Prefs are written before launching, so the chosen values stay stored even if the launcher
    // returns a null Uri.
    TextButton(onClick = {
        Prefs.scanPageSize = paper.value; Prefs.scanJpegQuality = quality.intValue
        showSave.value = false; create.launch("Scan-${ScanIo.stamp()}.pdf")
    }) { Text(stringResource(R.string.scan_save_pdf)) }
}
