package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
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
import de.zenvozo.pdf.net.CompanyNoticeBanner
import de.zenvozo.pdf.net.ServerBanner
import de.zenvozo.pdf.net.UpdateBanner
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.share.ShareLinkDialog
import de.zenvozo.pdf.tools.PasswordField
import de.zenvozo.pdf.tools.PropertiesDialog
import de.zenvozo.pdf.ui.Busy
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
    val doc by DocSession.current.collectAsState()

    // Password prompt for encrypted documents.
    var pendingLock by remember { mutableStateOf<Pair<Uri, File>?>(null) }
    // True only after the last attempt returned WrongPassword.
    var passwordWrong by remember { mutableStateOf(false) }

    // Where post-open navigation should land — set before launching the picker.
    var afterOpen by remember { mutableStateOf(AfterOpen.View) }

    // Shared images.
    var sharedImages by remember { mutableStateOf<List<Uri>>(emptyList()) }

    // Misc modals.
    var shareLinkFile by remember { mutableStateOf<Pair<File, String>?>(null) }
    // Document info and attachment names; a non-null value shows the properties dialog.
    var props by remember { mutableStateOf<Pair<List<String>, List<String>>?>(null) }

    /** Routes a just-opened PDF to the route the [AfterOpen] mode asked for. */
    fun goAfterOpen() {
        val route = when (afterOpen) {
            AfterOpen.View, AfterOpen.ShareLink -> "viewer"
            AfterOpen.Pages -> "pages"
            AfterOpen.Sign -> "editor/0/sign"
            AfterOpen.Stamp -> "editor/0/stamp"
            AfterOpen.Text -> "editor/0/text"
        }
        // ShareLink opens like View but also raises the share dialog for the working file of the
        // session just opened.
        if (afterOpen == AfterOpen.ShareLink) DocSession.current.value?.let { shareLinkFile = it.work to it.name }
        // Resets the back stack to home → viewer, so leaving any tool route pushed below returns
        // to the viewer and then home, never to an earlier document.
        nav.navigate("viewer") { popUpTo("home") }
        // Pages and editor routes are stacked on top of the viewer; editor routes always start at
        // page 0.
        if (route != "viewer") nav.navigate(route)
        // Resets the mode so a later open from a share intent or tool result does not reuse a
        // stale Sign/Stamp/etc. target.
        afterOpen = AfterOpen.View
    }

    /** Open [uri] as the document, prompting for a PDF password if needed. */
    fun openUri(uri: Uri, password: String? = null, cached: File? = null) {
        busy.run(ctx.getString(R.string.vw_opening), { toast(ctx.getString(R.string.err_open)) }) {
            when (val r = DocSession.open(ctx, uri, password, cached)) {
                is OpenResult.Ok -> {
                    // Record this open in the recency list.
                    val pages = runCatching { PdfOps.pageCount(r.doc.work) }.getOrDefault(0)
                    Recents.add(ctx, uri, r.doc.name, pages)
                    // State writes and navigation are switched to the main thread.
                    withContext(Dispatchers.Main) {
                        // Clearing the lock closes the password dialog after a successful retry.
                        pendingLock = null
                        goAfterOpen()
                    }
                }
                OpenResult.NeedsPassword, OpenResult.WrongPassword -> {
                    // A retry reuses the staged copy instead of copying from the provider again;
                    // this file is deleted when the password dialog is dismissed.
                    val staged = cached ?: Saf.copyToCache(ctx, uri)
                    withContext(Dispatchers.Main) {
                        // Lets the dialog tell a first prompt apart from a rejected password.
                        passwordWrong = r == OpenResult.WrongPassword
                        pendingLock = uri to staged
                    }
                }
                is OpenResult.Failed -> {
                    // IllegalArgumentException is reported as "not a PDF"; every other failure
                    // gets the generic open error.
                    val msg = if (r.error is IllegalArgumentException) R.string.err_not_pdf else R.string.err_open
                    toast(ctx.getString(msg))
                }
            }
        }
    }

    // OpenDocument picker: identical job, parameterised by the AfterOpen mode at launch.
    val openPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) openUri(uri)
        else afterOpen = AfterOpen.View
    }

    // The mode must be set before launching, because the picker callback reads it only when a URI
    // comes back.
    fun pickAndOpen(mode: AfterOpen) {
        afterOpen = mode
        openPdf.launch(arrayOf("application/pdf"))
    }

    // Tool results always land on the viewer, whatever mode an earlier picker left behind.
    fun openPdfResult(uri: Uri) {
        afterOpen = AfterOpen.View
        openUri(uri)
    }

    // Handle incoming documents and images.
    val pending by incoming.collectAsState()
    // Keyed on the pending value, so each new intent runs once; clearing it afterwards stops the
    // same intent from being handled again.
    LaunchedEffect(pending) {
        when (val p = pending) {
            is Incoming.OpenPdf -> openUri(p.uri)
            is Incoming.Images -> { sharedImages = p.uris; nav.navigate("images") }
            is Incoming.Pdfs -> p.uris.firstOrNull()?.let { openUri(it) }
            // Pdfs opens only the first URI, and an empty list does nothing.
            null -> Unit
        }
        incoming.value = null
    }

    // Home is the root; opening a document clears everything back to it.
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeScreen(
                onOpen = { mode -> pickAndOpen(mode) },
                nav = nav,
                busy = busy,
                ctx = ctx,
                toast = toast,
                openUriWithPwPrompt = { uri -> openUri(uri) },
                setSharedImages = { sharedImages = it },
            )
        }
        composable("viewer") {
            // Dialog state is lifted into AppRoot through these callbacks, so the share and
            // properties dialogs outlive screen changes.
            ViewerScreen(nav, doc) { t, d -> handleTool(t, d, nav, ctx, busy, toast, { shareLinkFile = it }, { props = it }) }
        }
        composable("editor/{page}/{mode}") { back -> EditorScreen(nav, doc, back) }
        composable("pages") { PagesScreen(nav, doc) }
        composable("merge") { MergeScreen(nav, busy, ctx, toast, onDone = { openPdfResult(it) }) }
        composable("split/{src}") { SplitScreen(nav, doc) }
        composable("lock/{src}") { LockScreen(nav, doc) }
        composable("unlock/{src}") { UnlockScreen(nav, busy, ctx, toast, doc, onDone = { openPdfResult(it) }) }
        composable("pdf2img/{src}") { PdfToImagesScreen(nav, doc) }
        composable("scan") { ScanScreen(nav, busy, ctx, toast, onDone = { openPdfResult(it) }) }
        composable("images") { ImagesScreen(nav, busy, ctx, toast, sharedImages, onDone = { openPdfResult(it) }) }
        composable("templates") { TemplatesScreen(nav, busy, ctx, toast, onDone = { openPdfResult(it) }) }
        composable("settings") { SettingsScreen(nav) }
        composable("licences") { LicencesScreen(nav) }
        composable("messages") { MessagesScreen(nav) }
        composable("company") { CompanyScreen(nav) }
        composable("shares") { SharesScreen(nav) }
    }

    // Busy/progress overlay.
    BusyOverlay(busy)

    // Password prompt.
    pendingLock?.let { (uri, file) ->
        PasswordDialog(
            wrong = passwordWrong,
            onDismiss = { pendingLock = null; file.delete() },
            onOk = { pw -> openUri(uri, pw, file) },
        )
    }

    // Share-link modal.
    shareLinkFile?.let { (file, name) ->
        ShareLinkDialog(file, name, onDismiss = { shareLinkFile = null })
    }

    // Document-properties editor (global, opened from [DocTool.Properties] via the lifted state).
    props?.let { (info, attachments) ->
        PropertiesDialog(
            info = info,
            attachments = attachments,
            onDismiss = { props = null },
            onSave = { values ->
                props = null
                doc?.also { d -> busy.run(ctx.getString(R.string.working)) { runProperties(ctx, d, values) } }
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
                attachFile(ctx, uri, d, toast)
            }
        }
    }
    // Publish the launcher via a static callback so any screen can fire it.
    DisposableEffect(Unit) {
        // Until this runs, request is null, and an Attach tap does nothing.
        AttachHolder.request = {
            scope.launch { attachLauncher.launch(arrayOf("application/pdf")) }
        }
        onDispose { }
    }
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
        // Uses the launcher that AppRoot publishes, so the picked file goes through attachFile for
        // the current document.
        DocTool.Attach -> AttachHolder.request?.invoke()
        DocTool.ShareLink -> busy.run(context.getString(R.string.working), { toast(it.userMessage()) }) {
            val file = DocSession.exportFile(context, d)
            withContext(Dispatchers.Main) { shareLink(file to d.name) }
        }
        DocTool.FlattenForms -> busy.run(context.getString(R.string.working), { toast(it.userMessage()) }) {
            val out = PdfOps.flattenForms(context, d.work)
            withContext(Dispatchers.Main) { toast(out.path) }
        }
        DocTool.Properties -> busy.run(context.getString(R.string.working)) {
            val info = PdfOps.readInfo(d.work)
            val attachments = PdfOps.listAttachments(d.work)
            withContext(Dispatchers.Main) { props(info to attachments) }
        }
    }
}

/** A small bridge so per-screen buttons can fire attachments via the same launcher. */
internal object AttachHolder { var request: (() -> Unit)? = null }

@Composable
private fun PasswordDialog(wrong: Boolean, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    var pw by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onOk(pw) }, enabled = pw.isNotEmpty()) { Text(stringResource(R.string.tl_apply)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.settings)) },
        text = {
            Column(Modifier) {
                Text(stringResource(if (wrong) R.string.vw_password_wrong else R.string.vw_password_text))
                Spacer(Modifier.height(12.dp))
                PasswordField(value = pw, onValueChange = { pw = it }, label = stringResource(R.string.tl_password))
            }
        },
    )
}

/** Banner stack shown on the home screen. */
@Composable
internal fun HomeBanners() {
    Column(Modifier) {
        UpdateBanner(Modifier)
        ServerBanner(Modifier)
        CompanyNoticeBanner(Modifier)
    }
}
