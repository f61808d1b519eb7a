package de.zenvozo.pdf.share

import de.zenvozo.pdf.net.Checkin
import java.io.InputStream
import java.io.OutputStream
import java.security.Provider
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * End-to-end encryption of shared files: AES-256-GCM with a fresh key per share. A blob is the
 * 12-byte nonce, the ciphertext and the 16-byte tag (28 bytes over the plaintext, as
 * ShareUpload.MAX_PLAIN assumes). The key travels only in the link's #fragment, which browsers
 * never send to the server.
 */
object ShareCrypto {
    const val NONCE = 12
    const val TAG_BITS = 128
    private val rnd = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun newKey(): SecretKey = SecretKeySpec(ByteArray(32).also { rnd.nextBytes(it) }, "AES")

    private fun cipher(key: SecretKey, nonce: ByteArray, provider: Provider?): Cipher =
        (if (provider != null) Cipher.getInstance("AES/GCM/NoPadding", provider) else Cipher.getInstance("AES/GCM/NoPadding"))
            .apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce)) }

    /** Streams [input] into [output] as nonce + ciphertext + tag; [onProgress] gets the plaintext bytes read so far. */
    fun encryptStream(key: SecretKey, input: InputStream, output: OutputStream, provider: Provider,
                      onProgress: (Long) -> Unit) {
        val nonce = ByteArray(NONCE).also { rnd.nextBytes(it) }
        val c = cipher(key, nonce, provider)
        output.write(nonce)
        val buf = ByteArray(65536)
        var read = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            c.update(buf, 0, n)?.let { output.write(it) }
            read += n
            onProgress(read)
        }
        output.write(c.doFinal())
    }

    /** Name, type and size sealed with the same key, as one base64url header value. */
    fun encryptMeta(key: SecretKey, name: String, mime: String, size: Long): String {
        val nonce = ByteArray(NONCE).also { rnd.nextBytes(it) }
        val plain = JSONObject().put("name", name).put("mime", mime).put("size", size).toString()
        return b64.encodeToString(nonce + cipher(key, nonce, null).doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** The shareable link: the server's page for the blob plus the key in the fragment. */
    fun linkFor(urlPath: String, key: SecretKey): String =
        Checkin.absolute(urlPath) + "#" + b64.encodeToString(key.encoded)
}
