package de.zenvozo.pdf.share

import android.content.Context
import android.net.Uri

import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.net.Api
import de.zenvozo.pdf.net.ApiError
import de.zenvozo.pdf.net.str

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Encrypt a file client-side and upload it as a shared blob, returning a link
 * built from the server's URL and the key. A file larger than [MAX_PLAIN]
 * fails with [ShareTooLargeException].
 */
object ShareUpload {

    /** Offered share lifetimes in days. */
    val DAY_CHOICES = listOf(1, 7, 30)

    /** Largest ciphertext blob size (100 MiB). */
    const val MAX_BLOB: Long = 100L * 1024 * 1024

    /** Largest plaintext file accepted for a share (28 bytes below [MAX_BLOB]). */
    const val MAX_PLAIN: Long = MAX_BLOB - 28

    private val bc by lazy { BouncyCastleProvider() }

    /** Client for uploads, with 60 s write/read timeouts. */
    private val uploadClient by lazy {
        Api.client.newBuilder()
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Encrypt [file] and register a share, returning its [ShareEntry] (with the
     * secret link). Reports progress as the file is encrypted ([onEncrypt]) and
     * then uploaded ([onUpload]), both as 0f..1f.
     */
    suspend fun upload(
        ctx: Context,
        file: File,
        name: String,
        mime: String,
        days: Int,
        onEncrypt: (Float) -> Unit = {},
        onUpload: (Float) -> Unit = {}
    ): ShareEntry = withContext(Dispatchers.IO) {
        // Clamped to the offered range, e.g. 0 becomes 1 and 90 becomes 30.
        val d = days.coerceIn(1, 30)
        val total = file.length()
        // Checked before encrypting, so an oversized file costs no work or temp space.
        if (total > MAX_PLAIN) throw ShareTooLargeException()

        val key = ShareCrypto.newKey()
        // Stream-encrypt into a temp blob, deleted once uploaded or on failure.
        val blob = File(Saf.workDir(ctx, "share"), "${UUID.randomUUID()}.bin")
        try {
            file.inputStream().buffered(65536).use { input ->
                blob.outputStream().buffered(65536).use { output ->
                    ShareCrypto.encryptStream(key, input, output, provider = bc) { read ->
                        ensureActive()
                        // An empty file reports done at once, avoiding division by zero.
                        onEncrypt(if (total > 0) read.toFloat() / total else 1f)
                    }
                }
            }
            // A cancellation after encryption must not start the upload.
            ensureActive()

            val meta = ShareCrypto.encryptMeta(key, name, mime, total)
            val body = CountingFileBody(blob, "application/octet-stream".toMediaType(), onUpload)
            val resp = Api.call(
                "POST", "/shares?days=$d", body,
                headers = mapOf("X-Share-Meta" to meta),
                client = uploadClient
            )
            val json = resp.json()
            val id = json.str("id")
            val urlPath = json.str("url")
            // Without an id the share cannot be stored or revoked, and without a URL no link can
            // be built.
            if (id.isBlank() || urlPath.isBlank()) throw ApiError.BadResponse("share")

            val entry = ShareEntry(
                id = id,
                name = name,
                link = ShareCrypto.linkFor(urlPath, key),
                deleteToken = json.str("deleteToken"),
                expiresAt = json.str("expiresAt"),
                createdAt = System.currentTimeMillis(),
                size = total
            )
            // Stored only after the server accepted the blob, so a failed upload leaves no local
            // entry.
            ShareStore.add(ctx, entry)
            entry
        } finally {
            // Runs on success, error and cancellation, so no ciphertext stays in the work
            // directory.
            blob.delete()
        }
    }

    /**
     * Revoke [entry] on the server (by its delete token) and drop it from the local
     * store. A share the server reports as gone (HTTP 410/404) still has its local
     * entry removed. Other errors are rethrown.
     */
    suspend fun delete(ctx: Context, entry: ShareEntry) = withContext(Dispatchers.IO) {
        try {
            Api.delete(
                "/shares/${Uri.encode(entry.id)}",
                headers = mapOf("X-Delete-Token" to entry.deleteToken)
            )
        } catch (e: ApiError.Http) {
            // 410 and 404 mean the share is already gone, so the local entry is still removed.
            if (e.code != 410 && e.code != 404) throw e
        }
        ShareStore.remove(ctx, entry.id)
    }
}
