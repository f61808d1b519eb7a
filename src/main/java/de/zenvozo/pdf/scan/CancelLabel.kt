package de.zenvozo.pdf.scan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

/** Leaving an edit crop keeps the page ("Cancel"); leaving a fresh capture goes back to the camera ("Retake"). */
@Composable
fun CancelLabel(mode: ScanMode.Crop) {
    Text(stringResource(if (mode.editIndex != null) R.string.cancel else R.string.scan_retake))
}
