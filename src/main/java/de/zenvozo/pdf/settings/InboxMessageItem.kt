/*
 * Draws one inbox message of a lazy list as a clickable card, picked from items by index. The
 * shared expanded state holds the id of the one open message. A click runs an action that gets the
 * open flag, the message, that expanded state, the coroutine scope and the inbox state.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.zenvozo.pdf.net.Inbox
import de.zenvozo.pdf.net.InboxMessage
import de.zenvozo.pdf.ui.UcaCard
import kotlinx.coroutines.CoroutineScope

class InboxMessageItem(val items: List<InboxMessage>, val coroutineScope: CoroutineScope, val expanded: MutableState<String?>, val inbox: MutableState<Inbox?>, val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // The message is shown expanded when its id is the currently expanded one
        val isOpen = expanded.value == msg.id
        // Keying on isOpen builds a new action whenever the open state flips, so a click never
        // uses an outdated flag.
        val onClick = remember(isOpen, msg, coroutineScope) {
            InboxListToggleAction(isOpen, msg, expanded, coroutineScope, inbox)
        }
        UcaCard(Modifier.fillMaxWidth(), onClick) {
            InboxListMessageCard(msg, isOpen, context).Content()
        }
    }
}
