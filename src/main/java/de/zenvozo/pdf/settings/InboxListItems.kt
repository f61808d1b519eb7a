/*
 * Packages the inbox list's state holders and callbacks into an object that can serve as
 * LazyListScope content. Each invocation forwards them, plus the receiving list scope, to
 * inboxListItems.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.net.Inbox
import kotlinx.coroutines.CoroutineScope

class InboxListItems(
    private val onNew: () -> Unit,
    private val inbox: MutableState<Inbox?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val scope: CoroutineScope,
    private val expandedInbox: MutableState<String?>,
    private val context: Context,
    private val onOpenThread: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // The argument order must match inboxListItems' parameters. The list scope comes last and
        // is the only value not captured at construction.
        inboxListItems(onNew, inbox, error, loading, attempt, scope, expandedInbox, context, onOpenThread, listScope)
    }
}
