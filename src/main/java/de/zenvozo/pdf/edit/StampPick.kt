/*
 * Decodes a picked image off the main thread with white removed, saves it to the stamps vault,
 * bumps the refresh counter and passes it to onImage.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickStamp(
    onImage: (Bitmap) -> Unit,
    context: Context,
    uri: Uri,
    refresh: MutableIntState
) {
    val decoded = withContext(Dispatchers.IO) {
        decodeStampPick(context, uri)
    }
    // On a failed decode nothing is saved, the counter stays unchanged and onImage is not called.
    if (decoded != null) {
        withContext(Dispatchers.IO) { saveStampPick(context, decoded) }
        // Bump the refresh counter so the saved-stamps row reloads
        refresh.intValue++
        onImage(decoded)
    }
}
