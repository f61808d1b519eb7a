package de.zenvozo.pdf.share

import java.time.Instant

/** One share link created on this device; [link] holds the key, [deleteToken] revokes it. */
data class ShareEntry(
    val id: String,
    val name: String,
    val link: String,
    val deleteToken: String,
    /** ISO instant from the server. */
    val expiresAt: String,
    /** Epoch milliseconds, set locally. */
    val createdAt: Long,
    val size: Long,
) {
    /** An unreadable expiry counts as live: only the server's date can end a share. */
    fun isExpired(): Boolean =
        runCatching { !Instant.parse(expiresAt).isAfter(Instant.now()) }.getOrDefault(false)
}
