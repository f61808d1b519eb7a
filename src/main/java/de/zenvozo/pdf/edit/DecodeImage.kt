package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps

/** Copies the picked image to the cache and decodes it bounded; null on any failure. */
internal fun decodeImage(context: Context, uri: Uri): Bitmap? = runCatching {
    // runCatching turns any copy or decode exception into a null result.
    val f = Saf.copyToCache(context, uri, "img")
    // The copy is deleted even when the decode throws.
    try { PdfOps.decodeBounded(f, 2400) } finally { f.delete() }
}.getOrNull()
