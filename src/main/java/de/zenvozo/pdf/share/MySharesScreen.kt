/*
 * Shows the shares recorded in ShareStore as a scrollable list and keeps it in step with the
 * store, because the list is observed as Compose state. Each row shows the share's name and
 * expiry. Unexpired rows also offer copy and share actions, and every row has a delete button that
 * opens a confirmation dialog. Confirming closes the dialog, marks the row as deleting and
 * launches a coroutine that calls ShareUpload.delete. If that call fails, an expired entry is
 * removed from the local store only, while a live entry stays and the error is shown as a toast.
 */
package de.zenvozo.pdf.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.copyToClipboard
import de.zenvozo.pdf.net.formatDate
import de.zenvozo.pdf.net.netMessage
import de.zenvozo.pdf.net.shareText
import de.zenvozo.pdf.ui.ConfirmDialog
import de.zenvozo.pdf.ui.UcaCard
import de.zenvozo.pdf.ui.UcaMarkdownText
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the shares this install uploaded and lets the user copy, share or
 *  delete them. */
@Composable
fun MySharesScreen(onBack: () -> Unit) {
    // This context is used for the clipboard, the share sheet and string lookups, while the store
    // and upload calls receive its applicationContext instead.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // collectAsState is called without an initial value, so ShareStore.items is a StateFlow whose
    // current list is read at once, and each new emission recomposes the screen.
    val shares by ShareStore.items.collectAsState()
    // Holds the entry whose delete dialog is open, and null means no dialog is shown; setting it
    // is all the delete button does.
    var confirm by remember { mutableStateOf<ShareEntry?>(null) }
    // Holds a single id, so at most one row shows the progress spinner at any time.
    var deleting by remember { mutableStateOf<String?>(null) }

    // With Unit as its key, the effect runs once when the screen enters composition and not on
    // later recompositions, and it runs load on the IO dispatcher.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { ShareStore.load(context.applicationContext) }
    }

    UcaScreen(stringResource(R.string.shr_my_title), onBack) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { UcaMarkdownText(stringResource(R.string.shr_my_explain)) }
            // The empty-list message is added below the explanation item, which is always shown.
            if (shares.isEmpty()) {
                item { Text(stringResource(R.string.shr_my_empty)) }
            }
            // Keying items by id keeps each row tied to its entry when entries are removed or
            // reordered.
            items(shares, key = { it.id }) { entry ->
                val expired = entry.isExpired()
                UcaCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight lets the text column take the width the icon buttons leave,
                        // so a long name wraps or ellipsizes instead of pushing the buttons off
                        // the row.
                        Column(Modifier.weight(1f)) {
                            Text(
                                entry.name,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                if (expired) stringResource(R.string.shr_expired)
                                else stringResource(
                                    R.string.shr_expires,
                                    formatDate(entry.expiresAt),
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = if (expired) MaterialTheme.colorScheme.error
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // During a delete, the spinner replaces all of the row's buttons, so the
                        // same entry cannot be deleted again or copied while the call is running.
                        if (deleting == entry.id) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(12.dp).size(24.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // Copy and share are offered only while the share is unexpired, but
                            // delete is offered in both cases.
                            if (!expired) {
                                IconButton(onClick = {
                                    copyToClipboard(context, entry.name, entry.link, true)
                                }) {
                                    Icon(Icons.Default.ContentCopy, stringResource(R.string.shr_copy))
                                }
                                IconButton(onClick = {
                                    shareText(
                                        context,
                                        context.getString(
                                            R.string.shr_share_text, entry.name, entry.link,
                                        ),
                                        entry.name,
                                    )
                                }) {
                                    Icon(Icons.Default.Share, stringResource(R.string.share))
                                }
                            }
                            IconButton(onClick = { confirm = entry }) {
                                Icon(Icons.Default.Delete, stringResource(R.string.delete))
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog wording differs for expired entries, matching the local-only fallback in the
    // failure branch below.
    confirm?.let { entry ->
        ConfirmDialog(
            stringResource(R.string.shr_delete_title),
            stringResource(
                if (entry.isExpired()) R.string.shr_delete_expired_text
                else R.string.shr_delete_text,
                entry.name,
            ),
            stringResource(R.string.delete),
            onConfirm = {
                confirm = null
                deleting = entry.id
                scope.launch {
                    // Before this runs, onConfirm has already cleared confirm and set deleting, so
                    // the dialog closes and the spinner appears before the network call starts.
                    try {
                        ShareUpload.delete(context.applicationContext, entry)
                        toast(context.getString(R.string.shr_deleted))
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that leaving the screen mid-delete neither
                        // shows an error toast nor removes the entry locally.
                        throw e
                    } catch (e: Throwable) {
                        // If the server delete fails, an expired share is still removed locally.
                        if (entry.isExpired()) {
                            // For example, if the server rejects the delete of an expired share,
                            // the entry is still removed from ShareStore and no error is shown;
                            // for a live share the entry stays listed.
                            withContext(Dispatchers.IO) {
                                ShareStore.remove(context.applicationContext, entry.id)
                            }
                        } else {
                            toast(e.netMessage(context))
                        }
                    } finally {
                        // This runs after success, failure and cancellation alike, so the row's
                        // buttons come back in every case.
                        deleting = null
                    }
                }
            },
            onDismiss = { confirm = null },
        )
    }
}
