/*
 * Decodes a picked image off the main thread, saves it among the stored signatures, then passes it
 * to onPick.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickSignature(onPick: (Bitmap) -> Unit, context: Context, uri: Uri) {
    val decoded = withContext(Dispatchers.IO) {
        decodeSignaturePick(context, uri)
    }
    // If decoding fails, nothing is saved and onPick is never called.
    if (decoded != null) {
        withContext(Dispatchers.IO) { saveSignaturePick(context, decoded) }
        onPick(decoded)
    }
}
