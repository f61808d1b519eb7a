package de.zenvozo.pdf.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.copyToClipboard
import de.zenvozo.pdf.net.formatDate
import de.zenvozo.pdf.net.netMessage
import de.zenvozo.pdf.net.shareText
import de.zenvozo.pdf.ui.NoticeBox
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Creates an end-to-end encrypted share link for [file]: pick the lifetime, encrypt, upload, then copy or share. */
@Composable
fun ShareLinkDialog(file: File, name: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Leaving the dialog cancels a running upload with this scope.
    val scope = rememberCoroutineScope()
    var days by remember { mutableIntStateOf(ShareUpload.DAY_CHOICES[1]) }
    // null = not started, "encrypt" / "upload" while running.
    var phase by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    var result by remember { mutableStateOf<ShareEntry?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val dayLabels = mapOf(1 to R.string.shr_days_1, 7 to R.string.shr_days_7, 30 to R.string.shr_days_30)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.shr_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val done = result
                when {
                    done != null -> {
                        SelectionContainer { Text(done.link, style = MaterialTheme.typography.bodySmall) }
                        Text(stringResource(R.string.shr_expires, formatDate(done.expiresAt)))
                        Text(stringResource(R.string.shr_done_note), style = MaterialTheme.typography.bodySmall)
                    }
                    phase != null -> {
                        Text(stringResource(if (phase == "encrypt") R.string.shr_encrypting else R.string.shr_uploading))
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    }
                    else -> {
                        Text(name, style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.shr_e2e_explain), style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.shr_expiry))
                        ShareUpload.DAY_CHOICES.forEach { d ->
                            Row(
                                Modifier.fillMaxWidth().selectable(selected = d == days, onClick = { days = d }),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = d == days, onClick = { days = d })
                                Text(dayLabels[d]?.let { stringResource(it) } ?: d.toString())
                            }
                        }
                        error?.let { NoticeBox(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        },
        confirmButton = {
            val done = result
            if (done != null) {
                TextButton(onClick = { copyToClipboard(ctx, name, done.link, sensitive = true) }) {
                    Text(stringResource(R.string.shr_copy))
                }
                TextButton(onClick = {
                    shareText(ctx, ctx.getString(R.string.shr_share_text, name, done.link), name)
                }) { Text(stringResource(R.string.share)) }
            } else if (phase == null) {
                TextButton(onClick = {
                    error = null
                    phase = "encrypt"
                    progress = 0f
                    scope.launch {
                        try {
                            result = ShareUpload.upload(
                                ctx.applicationContext, file, name, "application/pdf", days,
                                onEncrypt = { progress = it },
                                onUpload = { phase = "upload"; progress = it },
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: ShareTooLargeException) {
                            error = ctx.getString(R.string.shr_too_big)
                        } catch (e: Throwable) {
                            error = e.netMessage(ctx)
                        } finally {
                            phase = null
                        }
                    }
                }) { Text(stringResource(R.string.shr_create)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(if (result != null) R.string.close else R.string.cancel))
            }
        },
    )
}
