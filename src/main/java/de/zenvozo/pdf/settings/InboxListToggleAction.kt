/*
 * A click action for a message card: it collapses the card if open, otherwise makes this message
 * the expanded one. It then marks unread messages as read through markRead.
 */
package de.zenvozo.pdf.settings

import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.net.Inbox
import de.zenvozo.pdf.net.InboxMessage
import kotlinx.coroutines.CoroutineScope

internal class InboxListToggleAction(
    private val isOpen: Boolean,
    private val message: InboxMessage,
    private val expanded: MutableState<String?>,
    private val scope: CoroutineScope,
    private val inbox: MutableState<Inbox?>,
) : () -> Unit {

    override fun invoke() {
        // Only one id is held, so opening a message closes whichever one was open before.
        expanded.value = if (isOpen) null else message.id
        if (message.read) {
            return
        }
        markRead(scope, inbox, message)
    }
}
