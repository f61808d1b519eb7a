/*
 * Reads the image at the URI, strips white via SignatureStore.removeWhite, or returns null when
 * decoding fails.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import de.zenvozo.pdf.sign.SignatureStore

fun decodeStampPick(context: Context, uri: Uri): Bitmap? {
    val decoded = decodeUri(context, uri)
    return if (decoded != null) SignatureStore.removeWhite(decoded) else null
}
