package de.zenvozo.pdf.tools

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import de.zenvozo.pdf.ui.Busy

/** The document picker of a one-input tool: the picked PDF is loaded through [busy] into [input]. */
@Composable
fun rememberInputPicker(
    busy: Busy,
    input: MutableState<ToolInput?>,
    message: MutableState<String?>,
): ManagedActivityResultLauncher<Array<String>, Uri?> {
    val context = LocalContext.current
    val loading = remember { mutableStateOf<ToolInput?>(null) }
    return rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        PickedUriHandler(busy, context, loading, { message.value = null; input.value = it }, { _, _ -> }, message),
    )
}
