package de.zenvozo.pdf

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Launch the system picker for a single attachment. */
fun launchAttachPicker(attach: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    attach.launch(arrayOf("*/*"))
}
