package de.zenvozo.pdf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.zenvozo.pdf.core.Recents
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.tools.PasswordField
import de.zenvozo.pdf.tools.PropertiesDialog
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.UcaTheme
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.viewer.Doc
import de.zenvozo.pdf.viewer.DocSession
import de.zenvozo.pdf.viewer.DocTool
import de.zenvozo.pdf.viewer.OpenResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import de.zenvozo.pdf.net.Checkin
import de.zenvozo.pdf.share.ShareLinkDialog

/** The single activity: hands launch and later intents to [AppRoot] through [incoming]. */
class MainActivity : AppCompatActivity() {
    private val incoming = MutableStateFlow<Incoming?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already handled its launch intent.
        if (savedInstanceState == null) incoming.value = intent?.toIncoming()
        // A reopened activity re-checks when the last check-in is old (PdfApp made the first).
        Checkin.start(application as PdfApp)
        setContent { UcaTheme { AppRoot(incoming) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.toIncoming()?.let { incoming.value = it }
    }
}

/** Where "open" should land. Set before the picker is launched. */
enum class AfterOpen { View, ShareLink, Pages, Sign, Stamp, Text }

/**
 * Root of the app: one Compose tree with Navigation-Compose routes.
 *
 * Everything heavy is keyed off [DocSession.current]: when a document is open, the document
 * screens (viewer/editor/pages) read from it; the home screen and tool entries always work.
 */
@Composable
fun AppRoot(incoming: MutableStateFlow<Incoming?>) {
    val nav = rememberNavController()
    val ctx = LocalContext.current
    val toast = rememberToast()
    val busy = rememberBusy()
    val scope = rememberCoroutineScope()
    val docState = DocSession.current.collectAsState()
    val doc by docState

    // Password prompt for encrypted documents.
    val passwordFor = remember { mutableStateOf<Pair<Uri, File>?>(null) }
    // True only after the last attempt returned WrongPassword.
    val wrongPassword = remember { mutableStateOf(false) }

    // Where post-open navigation should land — set before launching the picker.
    val afterOpen = remember { mutableStateOf(AfterOpen.View) }

    // Shared images.
    val sharedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }

    // Misc modals.
    val shareLinkFile = remember { mutableStateOf<Pair<File, String>?>(null) }
    // Document info and attachment names; a non-null value shows the properties dialog.
    val properties = remember { mutableStateOf<Pair<List<String>, List<String>>?>(null) }

    // OpenDocument picker: identical job, parameterised by the AfterOpen mode at launch.
    val openPdf = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        OpenDocResultCallback(busy, ctx, toast, passwordFor, nav, afterOpen, shareLinkFile, wrongPassword),
    )

    // Handle incoming documents and images.
    val pending by incoming.collectAsState()
    // Keyed on the pending value, so each new intent runs once; clearing it afterwards stops the
    // same intent from being handled again.
    LaunchedEffect(pending) {
        when (val p = pending) {
            is Incoming.OpenPdf -> appRootOpenUri(busy, ctx, toast, passwordFor, nav, afterOpen, shareLinkFile, wrongPassword, p.uri)
            is Incoming.Images -> { sharedImages.value = p.uris; nav.navigate("images") }
            is Incoming.Pdfs -> p.uris.firstOrNull()?.let {
                appRootOpenUri(busy, ctx, toast, passwordFor, nav, afterOpen, shareLinkFile, wrongPassword, it)
            }
            // Pdfs opens only the first URI, and an empty list does nothing.
            null -> Unit
        }
        incoming.value = null
    }

    // Home is the root; opening a document clears everything back to it.
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeRouteContent(openPdf, nav, busy, ctx, toast, afterOpen, sharedImages, passwordFor, shareLinkFile, wrongPassword)(this, it)
        }
        composable("templates") {
            TemplatesRouteContent(nav, busy, ctx, toast, afterOpen, passwordFor, shareLinkFile, wrongPassword)(this, it)
        }
        composable("settings") { SettingsRoute(nav)(this, it) }
        composable("licences") { LicencesRoute(nav)(this, it) }
        composable("pages") { with(PagesRoute(nav, docState)) { invoke(it) } }
        composable("editor/{page}/{mode}") { with(EditorRoute(nav, docState)) { invoke(it) } }
        composable("company") { CompanyAccountRoute(nav)(this, it) }
        composable("viewer") { ViewerRoute(nav, ctx, busy, toast, docState, shareLinkFile, properties)(this, it) }
        composable("messages") { MessagesRoute(nav)(this, it) }
        composable("shares") { MySharesRoute(nav)(this, it) }
        composable("merge") { with(MergeRoute(nav, busy, ctx, toast, afterOpen, passwordFor, shareLinkFile, wrongPassword)) { invoke(it) } }
        composable("split/{src}") { with(SplitRoute(nav, docState)) { invoke(it) } }
        composable("lock/{src}") { with(LockRoute(nav, docState)) { invoke(it) } }
        composable("unlock/{src}") { UnlockScreenDestination(this, it, nav, busy, ctx, toast, docState, afterOpen, passwordFor, shareLinkFile, wrongPassword) }
        composable("images") {
            ImagesRouteContent(nav, busy, ctx, toast, sharedImages, afterOpen, passwordFor, shareLinkFile, wrongPassword)(this, it)
        }
        composable("pdf2img/{src}") { PdfToImagesDestination(this, it, nav, docState) }
        composable("scan") { ScanRouteContent(nav, busy, ctx, toast, afterOpen, passwordFor, shareLinkFile, wrongPassword)(this, it) }
    }

    // Busy/progress overlay.
    BusyOverlay(busy)

    // Password prompt.
    passwordFor.value?.let { (uri, file) ->
        PasswordDialog(
            wrong = wrongPassword.value,
            onDismiss = { passwordFor.value = null; file.delete() },
            onOk = { pw -> appRootOpenUri(busy, ctx, toast, passwordFor, nav, afterOpen, shareLinkFile, wrongPassword, uri, pw, file) },
        )
    }

    // Share-link dialog for the open document (viewer tool or home "Share link").
    shareLinkFile.value?.let { (file, name) -> ShareLinkDialog(file, name, onDismiss = { shareLinkFile.value = null }) }

    // Document-properties editor (global, opened from [DocTool.Properties] via the lifted state).
    properties.value?.let { (info, attachments) ->
        PropertiesDialog(
            info = info,
            attachments = attachments,
            onDismiss = { properties.value = null },
            onSave = { values ->
                properties.value = null
                doc?.also { d -> busy.run(ctx.getString(R.string.working)) { setInfoAndReplace(ctx, d, values) } }
            },
        )
    }

    // File-attach picker, owned globally and fired from the doc-tool bar.
    // The picked file is only used while a doc is open.
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val d = doc
        // A cancelled pick, or a document closed while the picker was showing, is ignored.
        if (uri != null && d != null) {
            // Failures are shown as their user message, not the generic open error.
            busy.run(ctx.getString(R.string.working), { toast(it.userMessage()) }) {
                attachAndNotify(ctx, uri, d, toast)
            }
        }
    }
    // Publish the launcher via a static callback so any screen can fire it.
    DisposableEffect(Unit) {
        // Until this runs, request is null, and an Attach tap does nothing.
        AttachHolder.request = {
            scope.launch { launchAttachPicker(attachLauncher) }
        }
        AttachHolderDisposable()
    }
}

/** Routes a just-opened PDF to the route the [AfterOpen] mode asked for. */
fun goAfterOpen(
    nav: NavHostController,
    afterOpenState: MutableState<AfterOpen>,
    shareLinkFileState: MutableState<Pair<File, String>?>,
) {
    val afterOpen = afterOpenState.value
    val route = when (afterOpen) {
        AfterOpen.View, AfterOpen.ShareLink -> "viewer"
        AfterOpen.Pages -> "pages"
        AfterOpen.Sign -> "editor/0/sign"
        AfterOpen.Stamp -> "editor/0/stamp"
        AfterOpen.Text -> "editor/0/text"
    }
    // ShareLink opens like View but also raises the share dialog for the session just opened,
    // sharing the same export as the viewer's tool (protection re-applied).
    if (afterOpen == AfterOpen.ShareLink) DocSession.current.value?.let { shareLinkFileState.value = DocSession.exportFile(nav.context, it) to it.name }
    // Resets the back stack to home → viewer, so leaving any tool route pushed below returns
    // to the viewer and then home, never to an earlier document.
    nav.navigate("viewer") { popUpTo("home") }
    // Pages and editor routes are stacked on top of the viewer; editor routes always start at
    // page 0.
    if (route != "viewer") nav.navigate(route)
    // Resets the mode so a later open from a share intent or tool result does not reuse a
    // stale Sign/Stamp/etc. target.
    afterOpenState.value = AfterOpen.View
}

/** Open [uri] as the document, prompting for a PDF password if needed. */
fun appRootOpenUri(
    busy: Busy,
    context: Context,
    toast: (String) -> Unit,
    passwordFor: MutableState<Pair<Uri, File>?>,
    nav: NavHostController,
    afterOpen: MutableState<AfterOpen>,
    shareLinkFile: MutableState<Pair<File, String>?>,
    wrongPassword: MutableState<Boolean>,
    uri: Uri,
    password: String? = null,
    cached: File? = null,
) {
    busy.run(context.getString(R.string.vw_opening), { toast(context.getString(R.string.err_open)) }) {
        when (val r = DocSession.open(context, uri, password, cached)) {
            is OpenResult.Ok -> {
                // Record this open in the recency list.
                val pages = runCatching { PdfOps.pageCount(r.doc.work) }.getOrDefault(0)
                Recents.add(context, uri, r.doc.name, pages)
                // State writes and navigation are switched to the main thread; clearing the
                // prompt closes the password dialog after a successful retry.
                withContext(Dispatchers.Main) { finishOpenUri(r, passwordFor, nav, afterOpen, shareLinkFile) }
            }
            OpenResult.NeedsPassword, OpenResult.WrongPassword -> {
                // A retry reuses the staged copy instead of copying from the provider again;
                // this file is deleted when the password dialog is dismissed.
                val staged = cached ?: Saf.copyToCache(context, uri)
                withContext(Dispatchers.Main) { openUriResult(r, uri, staged, wrongPassword, passwordFor) }
            }
            is OpenResult.Failed -> {
                // IllegalArgumentException is reported as "not a PDF"; every other failure
                // gets the generic open error.
                val msg = if (r.error is IllegalArgumentException) R.string.err_not_pdf else R.string.err_open
                toast(context.getString(msg))
            }
        }
    }
}

/** The picker's result: a picked PDF is opened; a cancelled pick resets the mode. */
fun onOpenDocResult(
    busy: Busy,
    context: Context,
    toast: (String) -> Unit,
    passwordFor: MutableState<Pair<Uri, File>?>,
    controller: NavHostController,
    afterOpen: MutableState<AfterOpen>,
    shareLinkFile: MutableState<Pair<File, String>?>,
    wrongPassword: MutableState<Boolean>,
    uri: Uri?,
) {
    if (uri != null) appRootOpenUri(busy, context, toast, passwordFor, controller, afterOpen, shareLinkFile, wrongPassword, uri)
    else afterOpen.value = AfterOpen.View
}

// The mode must be set before launching, because the picker callback reads it only when a URI
// comes back.
fun appRootPickAndOpen(
    openDoc: ManagedActivityResultLauncher<Array<String>, Uri?>,
    afterOpen: MutableState<AfterOpen>,
    mode: AfterOpen,
) {
    afterOpen.value = mode
    openDoc.launch(arrayOf("application/pdf"))
}

// Tool results always land on the viewer, whatever mode an earlier picker left behind.
fun openPdfResult(
    afterOpen: MutableState<AfterOpen>,
    busy: Busy,
    context: Context,
    toast: (String) -> Unit,
    passwordFor: MutableState<Pair<Uri, File>?>,
    nav: NavHostController,
    shareLinkFile: MutableState<Pair<File, String>?>,
    wrongPassword: MutableState<Boolean>,
    uri: Uri,
) {
    afterOpen.value = AfterOpen.View
    appRootOpenUri(busy, context, toast, passwordFor, nav, afterOpen, shareLinkFile, wrongPassword, uri)
}

/**
 * Routes one [DocTool] tap to the appropriate screen / dialog / job.
 */
fun handleTool(
    t: DocTool,
    d: Doc,
    nav: NavHostController,
    context: Context,
    busy: Busy,
    toast: (String) -> Unit,
    shareLink: (Pair<File, String>) -> Unit,
    props: (Pair<List<String>, List<String>>) -> Unit,
) {
    when (t) {
        DocTool.Pages -> nav.navigate("pages")
        // Routes with a {src} slot get the literal "doc"; these screens take the open document
        // directly.
        DocTool.Split -> nav.navigate("split/doc")
        DocTool.Lock -> nav.navigate("lock/doc")
        DocTool.Unlock -> nav.navigate("unlock/doc")
        DocTool.ToImages -> nav.navigate("pdf2img/doc")
        // Uses the launcher that AppRoot publishes, so the picked file goes through attachAndNotify
        // for the current document.
        DocTool.Attach -> AttachHolder.request?.invoke()
        DocTool.ShareLink -> busy.run(context.getString(R.string.working), { toast(it.userMessage()) }) {
            val file = DocSession.exportFile(context, d)
            withContext(Dispatchers.Main) { shareLink(file to d.name) }
        }
        DocTool.FlattenForms -> busy.run(context.getString(R.string.working), { toast(it.userMessage()) }) {
            val out = PdfOps.flattenForms(context, d.work)
            withContext(Dispatchers.Main) { replaceResult(out, toast, context, d) }
        }
        DocTool.Properties -> busy.run(context.getString(R.string.working)) {
            val info = PdfOps.readInfo(d.work)
            val attachments = PdfOps.listAttachments(d.work)
            withContext(Dispatchers.Main) { props(info to attachments) }
        }
    }
}

@Composable
private fun PasswordDialog(wrong: Boolean, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    var pw by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onOk(pw) }, enabled = pw.isNotEmpty()) { Text(stringResource(R.string.apply)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.vw_password_title)) },
        text = {
            Column(Modifier) {
                Text(stringResource(if (wrong) R.string.vw_password_wrong else R.string.vw_password_text))
                Spacer(Modifier.height(12.dp))
                PasswordField(value = pw, onValueChange = { pw = it }, label = stringResource(R.string.tl_password))
            }
        },
    )
}
