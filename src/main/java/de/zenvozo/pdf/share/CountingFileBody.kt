package de.zenvozo.pdf.share

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Uploads [file] and reports the share sent so far (0..1). It re-reads the file on every
 * write, so the client can send it again (Api retries once after re-check-in).
 */
class CountingFileBody(
    private val file: File,
    private val contentType: MediaType,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = contentType
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        var sent = 0L
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sink.write(buf, 0, n)
                sent += n
                onProgress(if (total > 0) sent.toFloat() / total else 1f)
            }
        }
    }
}
