package de.zenvozo.pdf.net

/**
 * A message in the device's inbox.
 */
data class InboxMessage(
    val id: String,
    val title: String,
    val body: String,
    val ctaLabel: String,
    val ctaUrl: String,
    val at: String,
    val read: Boolean,
)
