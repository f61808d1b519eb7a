package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps

/** Stages a picked PDF in the cache and reads what the tool screens show about it. */
fun loadInput(context: Context, uri: Uri): ToolInput {
    val file = Saf.copyToCache(context, uri)
    val encrypted = PdfOps.isEncrypted(file)
    // An encrypted file cannot be counted without its password.
    val pages = if (encrypted) 0 else PdfOps.pageCount(file)
    return ToolInput(file, Saf.displayName(context, uri), pages, encrypted)
}
