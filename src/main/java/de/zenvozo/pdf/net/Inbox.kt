package de.zenvozo.pdf.net

/** The inbox: admin messages and your threads. */
data class Inbox(
    val messages: List<InboxMessage>,
    val threads: List<ThreadSummary>,
) {
    /** Unread messages plus threads that have new activity. */
    val unreadCount: Int
        get() = messages.count { !it.read } + threads.count { it.unread > 0 }
}
