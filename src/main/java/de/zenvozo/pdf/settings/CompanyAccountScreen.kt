/*
 * Builds the account and company settings screen out of Compose state collected from
 * AccountStore.account, CompanyStore.data and CompanyStore.status. On first composition it loads
 * the cached company data on the IO dispatcher, and it refreshes from the network each time the
 * signed-in e-mail changes. Signed out, it shows SignInCard's two-step code flow; signed in, it
 * shows the account card, then either a status notice or CompanyDetails with SignatureSection. One
 * `working` flag is set before each network coroutine and cleared in its finally block or via
 * onBusyChange, so refresh, sign-out and signature actions stay disabled while any one of them
 * runs.
 */
package de.zenvozo.pdf.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.net.AccountStore
import de.zenvozo.pdf.net.formatDate
import de.zenvozo.pdf.net.netMessage
import de.zenvozo.pdf.net.serverCodeText
import de.zenvozo.pdf.sign.SignatureDrawDialog
import de.zenvozo.pdf.ui.*
import de.zenvozo.pdf.ui.Uca
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Account and company screen: sign-in, company details and the handwritten signature.
 */
@Composable
fun CompanyAccountScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // A null account selects SignInCard below; any non-null value selects the signed-in layout.
    val account by AccountStore.account.collectAsState()
    val data by CompanyStore.data.collectAsState()
    val status by CompanyStore.status.collectAsState()
    // Shared busy flag: it is set before each coroutine launch so buttons disable in the same
    // frame, and reset in finally blocks or through SignatureSection's onBusyChange.
    var working by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }

    // Initial load on the IO dispatcher, off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { CompanyStore.loadCache() } }

    // Signed in: refresh the company data whenever the account changes. Failures are ignored here.
    val accountEmail = account?.email
    // Keyed on the e-mail string rather than the account object, so a re-emitted account with the
    // same address does not trigger another refresh; signing out changes the key to null, which
    // re-runs the effect, but the null check then skips the call.
    LaunchedEffect(accountEmail) {
        // Checks the current collected account, not the key, which is why the key alone would not
        // be enough.
        if (account != null) {
            try {
                CompanyStore.refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // ignored
            }
        }
    }

    UcaScreen(
        title = stringResource(R.string.co_title),
        onBack = onBack,
        actions = {
            // Reload the company data; only when signed in, disabled while working.
            if (account != null) IconButton(
                onClick = {
                    working = true
                    scope.launch {
                        // The finally block clears `working` on success, failure and cancellation
                        // alike, so the refresh button cannot stay disabled after an error.
                        try {
                            CompanyStore.refresh()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            // Failures are shown as a toast built from netMessage, unlike the
                            // silent automatic refresh above.
                            toast(e.netMessage(ctx))
                        } finally {
                            working = false
                        }
                    }
                },
                enabled = !working
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.co_refresh))
            }
        }
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Copied into a local because `account` is a delegated state property, which Kotlin
            // cannot smart-cast to non-null.
            val acc = account
            if (acc == null) SignInCard() else {
                UcaCard(Modifier.fillMaxWidth()) {
                    Text(acc.email, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(12.dp))
                    // The button only opens the confirmation dialog; the actual sign-out runs in
                    // its onConfirm.
                    OutlinedButton(
                        onClick = { confirmSignOut = true },
                        enabled = !working,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
                        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                        Text(stringResource(R.string.co_sign_out))
                    }
                }

                // Null data while signed in means no company data is available yet, so a notice
                // takes the place of the details and the signature section.
                val cd = data
                if (cd == null) {
                    Spacer(Modifier.height(12.dp))
                    // Server status as readable text if known, otherwise the raw status.
                    val serverMessage = status?.let { serverCodeText(ctx, it) ?: it }
                    // With a status that serverCodeText recognises, its readable text is shown in
                    // the warning colour; with an unrecognised status, the raw status is shown in
                    // that colour; with a null status, the generic no-company text appears in the
                    // primary colour.
                    NoticeBox(
                        text = serverMessage ?: stringResource(R.string.co_no_company),
                        color = if (serverMessage != null) Uca.Warn else MaterialTheme.colorScheme.primary
                    )
                } else {
                    CompanyDetails(cd)
                    // Receives `working` and its setter so signature uploads and deletions share
                    // the same busy flag as refresh and sign-out.
                    SignatureSection(
                        data = cd,
                        busy = working,
                        onBusyChange = { working = it }
                    )
                }
            }

            // Legal framework — shown whether signed in or not.
            SectionTitle(stringResource(R.string.co_legal_title))
            NoticeBox(stringResource(R.string.co_legal_fixed))
            Spacer(Modifier.height(24.dp))
        }
    }

    // Drawn after UcaScreen so the dialog appears above the screen content.
    if (confirmSignOut) {
        // onConfirm hides the dialog before starting work; the screen changes to SignInCard only
        // once AccountStore.account emits null.
        ConfirmDialog(
            title = stringResource(R.string.co_sign_out),
            text = stringResource(R.string.co_sign_out_text),
            confirmLabel = stringResource(R.string.co_sign_out),
            onConfirm = {
                confirmSignOut = false
                working = true
                scope.launch {
                    try {
                        AccountStore.signOut()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        toast(e.netMessage(ctx))
                    } finally {
                        working = false
                    }
                }
            },
            onDismiss = { confirmSignOut = false }
        )
    }
}

/** Passwordless sign-in with a one-time code sent to the e-mail address. */
@Composable
private fun SignInCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Address, code, sent-state and minutes use rememberSaveable and survive activity recreation;
    // busy and error use plain remember and start fresh.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // The initial 10 is never displayed from a fresh start, because codeSent only becomes true in
    // the same success path that assigns the server's minutes.
    var minutes by rememberSaveable { mutableIntStateOf(10) }
    var busy by remember { mutableStateOf(false) }
    // One visual language for every error in the flow: the shared notice, not two different colours.
    var error by remember { mutableStateOf<String?>(null) }

    /** Requests a one-time code for the entered address; the server answers with its validity in minutes. */
    fun sendCode() {
        // Used for both the first request and resend; clearing `error` first means a stale message
        // disappears as soon as a new request starts.
        busy = true; error = null
        scope.launch {
            try {
                // If requestCode throws, the assignments after it are skipped, so codeSent and
                // code keep their previous values and only `error` changes.
                minutes = AccountStore.requestCode(email)
                codeSent = true
                code = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e.netMessage(ctx)
            } finally {
                busy = false
            }
        }
    }

    val trimmed = email.trim()
    val emailOk = trimmed.length in 5..254 && '@' in trimmed && '.' in trimmed.substringAfter('@') && ' ' !in trimmed

    UcaCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.co_sign_in_title), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.co_sign_in_explain),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        // Editing the address drops a code that was already sent.
        OutlinedTextField(
            value = email, onValueChange = { email = it.take(254); if (codeSent) codeSent = false },
            label = { Text(stringResource(R.string.co_email)) }, singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            modifier = Modifier.fillMaxWidth()
        )
        // The code field appears only after a successful request and disappears again whenever the
        // address is edited.
        if (codeSent) {
            Spacer(Modifier.height(8.dp))
            // Shows the trimmed address and the server-supplied validity in minutes.
            Text(
                stringResource(R.string.co_code_sent, email.trim(), minutes),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // Only digits are kept and at most six, so pasting "12 34-567" yields "123456".
            OutlinedTextField(
                value = code, onValueChange = { entry -> code = entry.filter(Char::isDigit).take(6) },
                label = { Text(stringResource(R.string.co_code)) }, singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Errors from both requesting and verifying land in the same notice.
        error?.let {
            Spacer(Modifier.height(8.dp))
            NoticeBox(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(12.dp))
        // Before a code is sent: request one; afterwards: confirm it or request a new one.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sending requires a plausible address per emailOk; until then the button stays
            // disabled.
            if (!codeSent) {
                Button(
                    onClick = { sendCode() },
                    enabled = emailOk && !busy
                ) { Text(stringResource(R.string.co_send_code)) }
            } else {
                // Enabled only with exactly six digits. A successful verify sets nothing locally;
                // the parent replaces this card only when AccountStore.account becomes non-null.
                Button(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            try {
                                AccountStore.verify(email.trim(), code)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                error = e.netMessage(ctx)
                            } finally { busy = false }
                        }
                    },
                    enabled = code.length == 6 && !busy
                ) { Text(stringResource(R.string.co_verify)) }
                // Resend skips the emailOk check; editing the address clears codeSent and hides
                // this row, so the address in use is the one the code was sent to.
                TextButton(
                    onClick = { sendCode() },
                    enabled = !busy
                ) { Text(stringResource(R.string.co_resend)) }
            }
        }
    }
}

/** Company and employee cards of the signed-in screen. */
@Composable
private fun CompanyDetails(data: CompanyData) {
    // Reads both parts of one CompanyData; the company card and the employee card below each draw
    // from one of them.
    val company = data.company
    val employee = data.employee

    SectionTitle(stringResource(R.string.co_company))
    UcaCard(Modifier.fillMaxWidth()) {
        // Company logo, reloaded when the logo version or the data changes.
        val logo = remember(company.logoVersion, data.etag) { CompanyStore.logo() }
        // CompanyStore.logo() is called during composition and cached until logoVersion or etag
        // changes; a null result simply omits the image.
        if (logo != null) {
            Image(
                bitmap = logo.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .heightIn(max = 56.dp)
                    .padding(bottom = 8.dp)
            )
        }

        // Company name plus legal form, unless the form is already part of the name.
        val corporate = if (company.legalForm.isNotBlank() && company.name.contains(company.legalForm).not())
            "${company.name} ${company.legalForm}"
        else company.name
        // Example: name "Beispiel" with legal form "GmbH" shows "Beispiel GmbH"; a name already
        // containing "GmbH" is shown unchanged, and a blank form adds nothing.
        Text(corporate, style = MaterialTheme.typography.titleMedium)
        // Example: street "Hauptstr. 1", zip "10115", blank city gives "Hauptstr. 1, 10115"; with
        // every part blank the list is empty and no address line is drawn.
        val address = listOf(company.street, listOf(company.zip, company.city).filter(String::isNotBlank).joinToString(" "))
            .filter(String::isNotBlank)
        if (address.isNotEmpty()) Text(
            address.joinToString(", "), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The licence line appears only for a non-blank date, which formatDate converts for
        // display.
        if (data.licenceUntil.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.co_licence_until, formatDate(data.licenceUntil)),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    SectionTitle(stringResource(R.string.co_you))
    UcaCard(Modifier.fillMaxWidth()) {
        // A blank employee name falls back to the e-mail address.
        Text(employee.name.ifBlank { employee.email }, style = MaterialTheme.typography.titleMedium)
        if (employee.title.isNotBlank()) Text(employee.title, style = MaterialTheme.typography.bodyMedium)
        if (employee.department.isNotBlank()) Text(employee.department, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        // Authority: none without a prefix, "gf" has its own text, otherwise the label or, if blank, the prefix.
        val authority = when {
            // Branch order matters: a null prefix yields the no-authority text even when authority
            // equals "gf".
            employee.authorityPrefix == null -> stringResource(R.string.co_authority_none)
            employee.authority == "gf" -> stringResource(R.string.co_authority_gf)
            else -> employee.authorityLabel.ifBlank { employee.authorityPrefix ?: "" }
        }
        Text(stringResource(R.string.co_authority, authority), style = MaterialTheme.typography.bodySmall)
        // Only the exact role string "admin" adds the admin line.
        if (employee.role == "admin") Text(stringResource(R.string.co_role_admin), style = MaterialTheme.typography.bodySmall)
        // A pending verification replaces the verified line with a warning notice.
        if (employee.waitingForVerification) {
            Spacer(Modifier.height(8.dp))
            NoticeBox(stringResource(R.string.co_waiting_verify), color = Uca.Warn)
        } else Text(stringResource(R.string.co_verified), style = MaterialTheme.typography.bodySmall, color = Uca.Ok)
    }

    // Legal notice from the company data, only when present.
    if (data.legalNotice.isNotBlank()) {
        // The notice text comes straight from the company data, not from string resources.
        Spacer(Modifier.height(12.dp))
        NoticeBox(data.legalNotice)
    }

}

/** Handwritten-signature section with the draw and delete dialogs. */
@Composable
private fun SignatureSection(data: CompanyData, busy: Boolean, onBusyChange: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // Passed down as MutableState holders instead of plain booleans, so SignatureSectionContent
    // receives writable handles while the dialogs below read `.value`.
    val showDraw = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val signatureStatus = data.employee.signatureStatus

    SectionTitle(stringResource(R.string.co_signature))
    UcaCard(Modifier.fillMaxWidth()) {
        // The store's status words (none / pending / approved / rejected) drive the section.
        SignatureSectionContent(signatureStatus, data, busy, showDraw, showDelete)
    }

    // Draw a new signature and upload it.
    if (showDraw.value) {
        // onDone closes the dialog and marks busy before launching the upload of the drawn bitmap;
        // this section never sets busy back to false itself, since uploadSignatureAction receives
        // onBusyChange.
        SignatureDrawDialog(
            onDone = { bmp ->
                showDraw.value = false; onBusyChange(true)
                scope.launch { uploadSignatureAction(bmp, toast, ctx, onBusyChange) }
            },
            onDismiss = { showDraw.value = false },
            title = stringResource(R.string.co_sig_draw)
        )
    }

    if (showDelete.value) {
        // As with drawing, confirmation closes the dialog and sets busy first, then
        // deleteSignatureAction runs with the same callback.
        ConfirmDialog(
            title = stringResource(R.string.co_sig_delete_title),
            text = stringResource(R.string.co_sig_delete_text),
            confirmLabel = stringResource(R.string.delete),
            onConfirm = {
                showDelete.value = false; onBusyChange(true)
                scope.launch { deleteSignatureAction(toast, ctx, onBusyChange) }
            },
            onDismiss = { showDelete.value = false }
        )
    }
}
