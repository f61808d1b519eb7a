/*
 * Bundles the messages screen's scope, state holders and callbacks into a no-argument function
 * object. Invoking it passes all ten values, in declaration order, to messagesScreenAction.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.net.Inbox
import kotlinx.coroutines.CoroutineScope

class MessagesScreenAction(
    private val scope: CoroutineScope,
    private val inbox: MutableState<Inbox?>,
    private val error: MutableState<String?>,
    private val onOpenThread: (String) -> Unit,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val attempt: MutableState<Int>,
    private val expandedInbox: MutableState<String?>,
    private val respondOpen: MutableState<Boolean>,
    private val threadSubject: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Here attempt is a MutableState<Int>, not the MutableIntState that the inbox list classes
        // take.
        messagesScreenAction(scope, inbox, error, onOpenThread, context, loading, attempt, expandedInbox, respondOpen, threadSubject)
    }
}
