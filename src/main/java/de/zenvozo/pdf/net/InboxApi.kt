package de.zenvozo.pdf.net

import android.net.Uri
import android.os.Build
import de.zenvozo.pdf.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The inbox API calls, built on the shared [Api] client.
 *
 * Network calls run on `Dispatchers.IO`. Loading the inbox also updates the
 * shared unread count in [Checkin].
 */
object InboxApi {
    /** The known thread kinds. */
    val KINDS = listOf("bug", "idea", "question", "message")

    /** Load the whole inbox: admin messages plus your threads. */
    suspend fun load(): Inbox = withContext(Dispatchers.IO) {
        val root = Api.get("/inbox").json()
        val messages = mutableListOf<InboxMessage>()
        val mArr = root.optJSONArray("messages")
        if (mArr != null) for (i in 0 until mArr.length()) {
            // Entries that are not objects are skipped, and a missing array leaves the list empty.
            val o = mArr.optJSONObject(i) ?: continue
            val cta = o.obj("cta")
            messages += InboxMessage(
                id = o.str("id"),
                title = o.str("title"),
                body = o.str("body"),
                ctaLabel = cta?.str("label") ?: "",
                ctaUrl = cta?.str("url") ?: "",
                at = o.str("at"),
                read = o.flag("read"),
            )
        }

        val threads = mutableListOf<ThreadSummary>()
        val tArr = root.optJSONArray("threads")
        if (tArr != null) for (i in 0 until tArr.length()) {
            val o = tArr.optJSONObject(i) ?: continue
            threads += ThreadSummary(
                id = o.str("id"),
                kind = o.str("kind"),
                title = o.str("title"),
                status = o.str("status"),
                updatedAt = o.str("updatedAt"),
                unread = o.countOrFlag("unread"),
            )
        }

        // A message counts once while unread and a thread counts once when its unread is above
        // zero, so 2 unread messages and one thread with unread 3 give 3.
        val inbox = Inbox(messages, threads)
        // Keep the shared badges in step with what the inbox just showed.
        Checkin.setUnread(inbox.unreadCount)
        inbox
    }

    /** Mark an admin message as read and lower the shared unread count. */
    suspend fun markRead(id: String) {
        withContext(Dispatchers.IO) {
            // Uri.encode keeps the id inside one path segment by escaping characters such as '/'.
            Api.post("/inbox/${Uri.encode(id)}/read")
            // This runs after the post, so if the post throws, the shared count stays as it was.
            Checkin.setUnread(Checkin.unread.value - 1)
        }
    }

    /** Start a new private conversation; the opening message is [body]. Returns the new thread id. */
    suspend fun createThread(
        kind: String,
        title: String,
        body: String,
        contact: String?,
        diag: String?,
    ): String = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("kind", kind)
            .put("title", title.trim())
            .put("body", body.trim())
        // A null or blank contact is left out of the payload instead of being sent empty.
        if (!contact.isNullOrBlank()) payload.put("contact", contact.trim())
        // Unlike the text fields, diag is sent untrimmed.
        if (!diag.isNullOrBlank()) payload.put("diag", diag)
        val root = Api.post("/threads", payload).json()
        // A blank id becomes ApiError.BadResponse, so callers never receive an empty thread id.
        root.str("id").takeIf { it.isNotBlank() } ?: throw ApiError.BadResponse("no id")
    }

    /** Load one thread and its full conversation. */
    suspend fun thread(id: String): ThreadDetail = withContext(Dispatchers.IO) {
        val root = Api.get("/threads/${Uri.encode(id)}").json()
        val messages = mutableListOf<ThreadMessage>()
        val arr = root.optJSONArray("messages")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            messages += ThreadMessage(
                fromAdmin = o.flag("fromAdmin"),
                author = o.str("author"),
                body = o.str("body"),
                at = o.str("at"),
            )
        }
        // A blank id in the response falls back to the id that was requested.
        ThreadDetail(
            id = root.str("id").ifBlank { id },
            kind = root.str("kind"),
            title = root.str("title"),
            status = root.str("status"),
            messages = messages,
        )
    }

    /** Add your own message to an existing thread. */
    suspend fun reply(id: String, body: String) {
        withContext(Dispatchers.IO) {
            Api.post("/threads/${Uri.encode(id)}/messages", JSONObject().put("body", body.trim()))
        }
    }

    /**
     * A short, plain-text note with the app version, the Android version and
     * the device maker and model.
     */
    fun diagnostics(): String =
        "UCA PDF Editor ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}); " +
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}); " +
            "${Build.MANUFACTURER} ${Build.MODEL}"
}
