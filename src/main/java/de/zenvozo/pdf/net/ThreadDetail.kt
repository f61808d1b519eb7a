package de.zenvozo.pdf.net

/** A thread with its messages. */
data class ThreadDetail(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val messages: List<ThreadMessage>,
)
