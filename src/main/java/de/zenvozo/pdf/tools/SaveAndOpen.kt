package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.ui.Busy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Schreibt das Ergebniss in den SAF-Uri und öffnet es anschliessend. */
suspend fun Busy.saveAndOpen(
    context: Context,
    file: File,
    uri: Uri,
    onOpen: (Uri) -> Unit,
) {
    Saf.writeTo(context, file, uri)
    // onOpen runs on the main thread, and only after writeTo has returned for this URI.
    withContext(Dispatchers.Main) { onOpen(uri) }
}
