package de.zenvozo.pdf

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/** A document or images handed to the app by another app; AppRoot consumes one at a time. */
sealed class Incoming {
    data class OpenPdf(val uri: Uri) : Incoming()
    data class Images(val uris: List<Uri>) : Incoming()
    data class Pdfs(val uris: List<Uri>) : Incoming()
}

/** VIEW a PDF, SEND / SEND_MULTIPLE images or PDFs; anything else (a plain launch) is null. */
fun Intent.toIncoming(): Incoming? {
    val streams = when (action) {
        Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(this, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(this, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        Intent.ACTION_VIEW -> return data?.let { Incoming.OpenPdf(it) }
        else -> return null
    }
    if (streams.isEmpty()) return null
    return if (type.orEmpty().startsWith("image/")) Incoming.Images(streams) else Incoming.Pdfs(streams)
}
