package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.userMessage

/**
 * Result callback of the document picker: loads the picked content URI into a
 * [ToolInput] in the background and hands it to [onPicked].
 */
internal class PickedUriHandler(
    private val busy: Busy,
    private val context: Context,
    private val loading: MutableState<ToolInput?>,
    private val onPicked: (ToolInput) -> Unit,
    private val onOpen: (ToolInput, Uri?) -> Unit,
    private val message: MutableState<String?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null URI means the picker returned nothing, so nothing is loaded or reported.
        if (uri == null) return
        // Loading runs through busy, so onPicked fires later, not within this call.
        busy.run(context.getString(R.string.working), { message.value = it.userMessage() }, LoadAndPickInput(context, uri, onPicked))
    }
}
