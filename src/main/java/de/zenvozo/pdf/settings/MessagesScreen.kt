/*
 * Builds the in-app messages screen. One composable holds a saveable view string that switches
 * between the inbox list, the report form and one thread, and both back paths return to the inbox
 * before leaving. Each branch loads its own data through InboxApi in a LaunchedEffect keyed by a
 * retry counter. It rethrows coroutine cancellation and turns other failures into a localized
 * message, with separate text for offline errors. The inbox keeps its state in holder objects
 * passed to inboxListItems and markRead, so the list builder and the read receipt update the same
 * inbox.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.zenvozo.pdf.R
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.net.ApiError
import de.zenvozo.pdf.net.Inbox
import de.zenvozo.pdf.net.InboxApi
import de.zenvozo.pdf.net.InboxMessage
import de.zenvozo.pdf.net.netMessage
import de.zenvozo.pdf.net.ThreadDetail
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberToast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Messages: one in-app page with the inbox, the report form and a thread
 * view. The title follows the current branch; back returns to the inbox
 * first, then leaves the screen.
 *
 * Reports are composed in-app; the technical-diagnostics checkbox (off by
 * default, with a read-only preview) decides whether the diagnostics
 * summary is sent along.
 *
 * Opening an unread inbox message marks it read locally and on the server.
 * While a refresh fails, the last loaded inbox stays visible under a notice.
 */
@Composable
fun MessagesScreen(onBack: () -> Unit) {
    // "" inbox · "new" composer · any other value = that thread id
    var view by rememberSaveable { mutableStateOf("") }
    // This is a key of the inbox's load effect, and ReportForm's onSent bumps it before switching
    // to the new thread. It is remembered, not saved, so it starts again at 0 after recreation.
    var reload by remember { mutableIntStateOf(0) } // bumped after a report is sent
    // This handler is enabled only away from the inbox, so on the inbox a system back press passes
    // to whatever back handler sits below this one.
    BackHandler(enabled = view.isNotEmpty()) { view = "" }

    // Any value other than the two fixed ones is taken as a thread id, so every thread shares one
    // title.
    val title = when (view) {
        "" -> stringResource(R.string.msg_title)
        "new" -> stringResource(R.string.msg_report)
        else -> stringResource(R.string.msg_thread)
    }
    // The top-bar back follows the same rule as BackHandler: a thread or the composer goes back to
    // the inbox first, and onBack is called only from the inbox.
    UcaScreen(title = title, onBack = { if (view.isNotEmpty()) view = "" else onBack() }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // Switching views removes the previous branch from composition along with its
            // remembered state, so coming back to the inbox creates fresh state and starts a new
            // load.
            when (view) {
                "" -> InboxList(reload, onOpen = { view = it }, onNew = { view = "new" })
                "new" -> ReportForm(onSent = { id -> reload += 1; view = id })
                else -> ThreadView(threadId = view)
            }
        }
    }
}

/** Calm offline/error notice for the content areas, with one retry button. */
@Composable
internal fun OfflineBox(text: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // There is no content description because the text below carries the message and the icon
        // only decorates it.
        Icon(Icons.Outlined.CloudOff, contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // ThreadView passes a lambda here that bumps its retry key, which restarts its load
        // effect.
        OutlinedButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
    }
}

@Composable
private fun InboxList(reload: Int, onOpen: (String) -> Unit, onNew: () -> Unit) {
    // The context is captured for getString inside the effect and is passed down for label
    // lookups.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as state objects: the lifted list pieces (InboxListItems, InboxMessageItem, ...) share them.
    val inboxState = remember { mutableStateOf<Inbox?>(null) }
    // A null value means no error is showing; it is cleared at the start of every load.
    val errState = remember { mutableStateOf<String?>(null) }
    // This starts true so the first frame shows a spinner rather than an empty list.
    val loadingState = remember { mutableStateOf(true) }
    // This is handed to inboxListItems as attempt, and any change to its value restarts the load
    // effect below.
    val retryState = remember { mutableIntStateOf(0) }
    val selectedState = remember { mutableStateOf<String?>(null) } // id of the expanded message
    var inbox by inboxState
    var err by errState
    var loading by loadingState
    val retry by retryState

    // The effect runs on entry and again whenever reload or retry changes; a new key cancels a
    // load that is still running.
    LaunchedEffect(reload, retry) {
        // While loading is true, inbox keeps its old value, so a refresh over a loaded inbox
        // leaves the list visible instead of the spinner.
        loading = true
        // Clearing err here removes a stale refresh notice as soon as a new attempt starts.
        err = null
        try {
            // The inbox is replaced only after a successful load, which is what keeps the last
            // good copy on screen after a failure.
            val fresh = InboxApi.load()
            inbox = fresh
        } catch (e: CancellationException) {
            // Cancellation must propagate so that a superseded effect stops; otherwise the broad
            // catch below would swallow it.
            throw e
        } catch (e: Throwable) {
            // Stale-while-error: a refresh failure keeps the last good inbox
            // on screen; it turns into a full offline box only when there is
            // nothing to show yet.
            err = if (e is ApiError.Offline) ctx.getString(R.string.msg_offline) else e.netMessage(ctx)
        } finally {
            // This runs after success and failure alike, so the list never stays stuck in the
            // loading layout.
            loading = false
        }
    }

    // The list body reads the shared state holders, so writes from the effect recompose it.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = InboxListItems(onNew, inboxState, errState, loadingState, retryState, scope, selectedState, ctx, onOpen),
    )
}

/**
 * Read receipt: marks one inbox message read locally right away and on
 * the server in the background; a failed receipt is ignored.
 */
internal fun markRead(scope: CoroutineScope, inbox: MutableState<Inbox?>, m: InboxMessage) {
    // With nothing loaded there is no local copy to update, and the server call is skipped as
    // well.
    val cur = inbox.value ?: return
    // The inbox is replaced with a copy in which only the entry whose id matches m is flagged
    // read. For example, messages a, b, c with m = b give a, b(read), c, and the new value
    // recomposes every reader.
    inbox.value = cur.copy(messages = cur.messages.map { if (it.id == m.id) it.copy(read = true) else it })
    // The receipt is launched in the caller's scope, so it ends if that scope is cancelled. The
    // local read flag stays set even when the server call fails.
    scope.launch {
        try { InboxApi.markRead(m.id) } catch (ce: CancellationException) { throw ce } catch (t: Throwable) { /* best effort */ }
    }
}

/** The inbox list: new-report button, then the messages section and the threads section. */
internal fun inboxListItems(
    onNew: () -> Unit,
    inbox: MutableState<Inbox?>,
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
    attempt: MutableIntState,
    scope: CoroutineScope,
    expandedInbox: MutableState<String?>,
    ctx: Context,
    onOpen: (String) -> Unit,
    listScope: LazyListScope,
) = with(listScope) {
    // The new-report button is always the first item, whatever the load state.
    item {
        InboxListNewButtonItem(onNew).Content { Text(stringResource(R.string.msg_report)) }
    }

    // The state is read once here, and the branches below choose one of three layouts from these
    // snapshots.
    val error = err.value
    val cur = inbox.value
    // A first load with nothing to show yet gives a centered spinner. When none of the branches
    // holds (not loading, no error, no inbox), only the button appears.
    if (loading.value && cur == null) {
        item {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    } else if (error != null && cur == null) {
        // A load that failed with nothing loaded shows the error with a retry item that receives
        // the attempt counter.
        item { InboxListRetryItem(error, attempt).Content() }
    } else if (cur != null) {
        // A refresh failed but a good inbox is still on screen: keep it,
        // flag the failure gently.
        if (error != null) item { InboxListNoticeItem(error).Content() }

        // keyed by id — the two sections need distinct key spaces
        item {
            Text(stringResource(R.string.msg_inbox), style = MaterialTheme.typography.titleSmall)
        }
        // The empty hint is its own item; the items call below then adds nothing for an empty
        // list, so the header is never left bare.
        if (cur.messages.isEmpty())
            item { Text(stringResource(R.string.msg_inbox_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The message item builder gets the inbox holder and scope, the same two things markRead
        // needs, along with the expanded-id holder.
        val messageItem = InboxMessageItem(cur.messages, scope, expandedInbox, inbox, ctx)
        // Message keys get an "m" prefix and thread keys a "t" prefix. For example, id 7 becomes
        // m7 and t7, so the same id in both lists does not produce a duplicate key, which
        // LazyColumn rejects.
        items(cur.messages.size, key = { "m" + cur.messages[it].id }) { messageItem(this, it) }

        item {
            Text(stringResource(R.string.msg_threads), style = MaterialTheme.typography.titleSmall)
        }
        if (cur.threads.isEmpty())
            item { Text(stringResource(R.string.msg_threads_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        val threadItem = InboxThreadItem(cur.threads, onOpen, ctx)
        // Thread items receive onOpen, which in MessagesScreen sets view to the thread id.
        items(cur.threads.size, key = { "t" + cur.threads[it].id }) { threadItem(this, it) }
    }
}

/**
 * An unknown kind code is returned unchanged, so an unexpected kind such as "feature" still shows
 * as "feature".
 */
internal fun kindLabelText(ctx: Context, kind: String): String = when (kind) {
    "question" -> ctx.getString(R.string.msg_kind_question)
    "bug" -> ctx.getString(R.string.msg_kind_bug)
    "idea" -> ctx.getString(R.string.msg_kind_idea)
    "message" -> ctx.getString(R.string.msg_kind_message)
    else -> kind
}

/**
 * Several server spellings share one label: "new" and "open" read as open, "answered" and
 * "replied" as answered, and "closed", "resolved" and "done" as closed. Anything else, including
 * an empty status, passes through as is.
 */
internal fun statusLabelText(ctx: Context, status: String): String = when (status) {
    "new", "open" -> ctx.getString(R.string.msg_status_open)
    "answered", "replied" -> ctx.getString(R.string.msg_status_answered)
    "closed", "resolved", "done" -> ctx.getString(R.string.msg_status_closed)
    else -> status
}

@Composable
private fun ReportForm(onSent: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The saveable fields survive configuration changes while the form stays composed, and bug is
    // the preselected kind.
    var kind by rememberSaveable { mutableStateOf("bug") }
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var diag by rememberSaveable { mutableStateOf(false) } // technical diagnostics, off by default
    // This is not saveable because it tracks a coroutine of this composition, which does not
    // survive recreation.
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    val contactOk = contact.isBlank() || (contact.contains('@') &&
        contact.substringAfter('@').contains('.') && !contact.trim().contains(' '))
    // The send button is enabled only with a subject, a body, an acceptable contact and no send in
    // flight.
    val canSend = subject.isNotBlank() && message.isNotBlank() && contactOk && !sending

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.msg_report_explain), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))

        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per code in InboxApi.KINDS; the chip equal to kind is drawn
            // selected and tapping a chip sets kind.
            InboxApi.KINDS.forEach { k ->
                FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(kindLabelText(ctx, k)) })
            }
        }
        Spacer(Modifier.height(12.dp))

        // Input is cut at 160 characters, so a longer paste keeps only the first 160.
        OutlinedTextField(
            value = subject, onValueChange = { subject = it.take(160) },
            label = { Text(stringResource(R.string.msg_field_title)) },
            singleLine = true, enabled = !sending, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // The body is capped at 8000 characters.
        OutlinedTextField(
            value = message, onValueChange = { message = it.take(8000) },
            label = { Text(stringResource(R.string.msg_field_body)) },
            minLines = 5, enabled = !sending, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // This field is capped at 254 characters. While contactOk is false it shows its error
        // state and the hint swaps for the email error text.
        OutlinedTextField(
            value = contact, onValueChange = { contact = it.take(254) }, isError = !contactOk,
            label = { Text(stringResource(R.string.msg_field_contact)) },
            supportingText = { Text(stringResource(if (contactOk) R.string.msg_field_contact_hint else R.string.co_err_email)) },
            singleLine = true, enabled = !sending, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(4.dp))

        // Applying toggleable to the whole row makes the row a single checkbox control. The
        // Checkbox gets a null callback, so it draws the state without taking taps of its own.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp) // thumb target — the whole row toggles
                .toggleable(
                    value = diag,
                    role = Role.Checkbox,
                    onValueChange = { diag = it }),
        ) {
            Checkbox(checked = diag, onCheckedChange = null)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(stringResource(R.string.msg_diag), style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.msg_diag_hint), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The preview is shown only while the box is ticked, and its text is read from
        // InboxApi.diagnostics() on each recomposition.
        if (diag) {
            // Read-only preview of the diagnostics that would be sent.
            Text(InboxApi.diagnostics(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 52.dp))
        }
        // This shows the last send error, if any, and it is cleared when the next send starts.
        err?.let { Spacer(Modifier.height(8.dp)); NoticeBox(it, color = MaterialTheme.colorScheme.error) }

        Spacer(Modifier.height(16.dp))
        // Setting sending before the launch disables the button at once, so a second tap cannot
        // start a second send.
        Button(
            onClick = {
                sending = true
                err = null
                scope.launch {
                    try {
                        // Diagnostics are read again here at send time rather than taken from the
                        // preview, and null is sent when the box is unticked.
                        val created = InboxApi.createThread(kind, subject, message, contact,
                            if (diag) InboxApi.diagnostics() else null)
                        // onSent receives the value returned for the created thread, which
                        // MessagesScreen uses as the thread id.
                        onSent(created)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Throwable) {
                        // A failed send keeps what was typed.
                        err = if (t is ApiError.Offline) ctx.getString(R.string.msg_offline_send) else t.netMessage(ctx)
                    } finally {
                        // Clearing this on success and failure alike unlocks the fields and the
                        // button again.
                        sending = false
                    }
                }
            },
            enabled = canSend, modifier = Modifier.fillMaxWidth(),
        ) {
            if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(stringResource(R.string.msg_send))
        }
    }
}

@Composable
private fun ThreadView(threadId: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toastOf = rememberToast()
    // This is not reset when a reload starts, so after a reply or retry the old thread stays on
    // screen until the new copy arrives.
    var thread by remember { mutableStateOf<ThreadDetail?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // The draft reply is saveable, but sending is not.
    var reply by rememberSaveable { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // The thread reloads on a new threadId and on every bump of retry; the error box's retry and a
    // successful reply both bump it.
    LaunchedEffect(threadId, retry) {
        // Unlike the inbox there is no loading flag, so the spinner below shows only while thread
        // is still null.
        err = null
        try {
            thread = InboxApi.thread(threadId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            err = if (t is ApiError.Offline) ctx.getString(R.string.msg_offline) else t.netMessage(ctx)
        }
    }

    // Copying to a local val lets the branches below smart-cast it.
    val t = thread
    when {
        // The !! is needed because a delegated var cannot be smart-cast, and the same condition
        // has just checked that err is non-null.
        t == null && err != null -> OfflineBox(err!!) { retry += 1 }
        // No thread and no error yet means the first load is still in progress.
        t == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
            // weight(1f) gives the list the space left after the reply row, which keeps that row
            // at the bottom.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // A blank title falls back to the kind label.
                    Text(t.title.ifBlank { kindLabelText(ctx, t.kind) }, style = MaterialTheme.typography.titleMedium)
                    // Blank labels are dropped before joining, so an empty status yields only the
                    // kind label with no trailing separator, while kind "bug" with status "done"
                    // joins both labels around a middle dot.
                    Text(
                        listOf(kindLabelText(ctx, t.kind), statusLabelText(ctx, t.status)).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                items(t.messages) { m -> ThreadMessageItem(m) }
            }
            // A reload error while a thread is shown appears here above the reply field, and the
            // thread stays visible.
            err?.let {
                NoticeBox(it, Modifier.padding(horizontal = 16.dp),
                    MaterialTheme.colorScheme.error)
            }
            Row(
                Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The reply is capped at 8000 characters like the report body, and the field grows
                // to at most five lines.
                OutlinedTextField(
                    value = reply, onValueChange = { reply = it.take(8000) },
                    placeholder = { Text(stringResource(R.string.msg_reply)) }, enabled = !sending,
                    maxLines = 5, modifier = Modifier.weight(1f),
                )
                // The button is enabled only with non-blank text and no send in flight, and
                // setting sending first disables it at once.
                IconButton(
                    onClick = {
                        sending = true
                        scope.launch {
                            try {
                                // The reply goes to the id from the loaded detail.
                                InboxApi.reply(t.id, reply)
                                // On success the draft is cleared and retry is bumped, so the
                                // effect fetches the thread again and the new reply appears.
                                reply = ""; retry += 1
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (e: Throwable) {
                                // Send failures go to a toast rather than err, so the draft stays
                                // in the field and the loaded thread stays on screen.
                                toastOf(if (e is ApiError.Offline) ctx.getString(R.string.msg_offline_send) else e.netMessage(ctx))
                            } finally { sending = false }
                        }
                    },
                    enabled = reply.isNotBlank() && !sending,
                ) {
                    if (sending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = stringResource(R.string.msg_send))
                }
            }
        }
    }
}
