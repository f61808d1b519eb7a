/*
 * Composes the whole document viewer and owns its state: the page source, text index, zoom,
 * search, dialogs and save flow. The working file's version is the pivot. Each new version reopens
 * the renderer and the text index, clears the search hits and refreshes undo and redo, while the
 * page area is rebuilt under a key on the new source. Saving runs saveDocument inside the busy
 * runner, with the seal block when the seal toggle is on. It picks between a copy picker, a direct
 * overwrite or a one-time confirmation. Search state is shared by the text field, runSearch and
 * TopBarActions.
 */
package de.zenvozo.pdf.viewer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.SearchHit
import de.zenvozo.pdf.pdf.TextIndex
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.ConfirmDialog
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The document viewer: pages, search, go-to, night mode, thumbnails, undo/redo, save (with the
 * optional integrity seal) and the tools menu.
 */
@Composable
fun ViewerScreen(
    doc: Doc,
    onBack: () -> Unit,
    onAnnotate: (Int, String) -> Unit,
    onTool: (DocTool) -> Unit,
    sealBlock: suspend (Context, File, File) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val busy = rememberBusy()
    val density = LocalDensity.current
    // Every replaceWork, undo and redo bumps the version: renderer and text index follow the new file.
    val version by doc.version.collectAsState()
    val renderer = remember { mutableStateOf<PageSource?>(null) }
    // Opening can throw, for example on an unreadable file. The error becomes a toast and the
    // renderer stays null, which hides the page area and the go-to dialog. DisposeRenderer's
    // result is this effect's cleanup, which runs when doc or version changes or the screen
    // leaves.
    DisposableEffect(doc, version) {
        val r = runCatching { PageRenderer(ctx, doc.work) }
        r.exceptionOrNull()?.let { toast(it.userMessage()) }
        renderer.value = r.getOrNull()
        DisposeRenderer(r)
    }
    // Keyed like the renderer, so searches read the current working file.
    val textIndex = remember(doc, version) { TextIndex(doc.work) }
    val listState = rememberLazyListState()
    val hScroll = rememberScrollState()
    // Both start at 1, meaning no scaling: zoom multiplies the laid-out page width, while pinch
    // only scales the drawn layer.
    val zoom = remember { mutableFloatStateOf(1f) }
    val pinch = remember { mutableFloatStateOf(1f) }
    val pinchOrigin = remember { mutableStateOf(TransformOrigin.Center) }
    val hits = remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    val hitIndex = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    // Night and seal start from Prefs; only the seal toggle below is written back to them.
    val night = remember { mutableStateOf(Prefs.nightRendering) }
    val sidebar = remember { mutableStateOf(true) }
    val seal = remember { mutableStateOf(Prefs.integritySeal) }
    val goTo = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val askOverwrite = remember { mutableStateOf(false) }
    // doc.dirty is no state: a save bumps this so the header reads it again.
    val saved = remember { mutableIntStateOf(0) }
    // derivedStateOf lets readers recompose only when the first visible index changes, not on
    // every scroll pixel.
    val currentPage = remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // Hits belong to the file they were found in.
    LaunchedEffect(version) { hits.value = emptyList() }
    // Read once per version: undo and redo change the version, which refreshes these flags and the
    // buttons that use them.
    val canUndo = remember(version) { doc.canUndo }
    val canRedo = remember(version) { doc.canRedo }

    // Errors from saving become a toast through the busy runner. On success, the saved counter is
    // bumped on the main thread, so the header, which is keyed on it, reads the dirty state again.
    val saveTo = { target: Uri, asCopy: Boolean ->
        busy.run(ctx.getString(R.string.vw_saving), { toast(it.userMessage()) }) {
            saveDocument(ctx, doc, target, asCopy, if (seal.value) sealBlock else null)
            withContext(Dispatchers.Main) { saved.intValue++; toast(ctx.getString(R.string.saved)) }
        }
    }
    // A null uri means the picker was dismissed, and nothing is saved.
    val copyPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) saveTo(uri, true)
    }
    // The suggested name puts the suffix before the extension, as in the tests where scan.pdf with
    // _signed becomes scan_signed.pdf.
    val saveCopy = { copyPicker.launch(Saf.withSuffix(doc.name, " " + ctx.getString(R.string.vw_copy_suffix))) }
    // The trailing Unit keeps the when a statement, so the lambda returns Unit whichever branch
    // ran.
    val save = {
        val src = doc.source
        when {
            // Without a writable original, saving means choosing a new file.
            src == null || !Saf.isWritable(ctx, src) -> saveCopy()
            doc.overwriteConfirmed -> saveTo(src, false)
            else -> askOverwrite.value = true
        }
        Unit
    }
    // Cancels the running search and clears the query and the hits, so reopening search starts
    // empty.
    val closeSearch = {
        searchJob.value?.cancel(); searchOpen.value = false; query.value = ""; hits.value = emptyList()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { BackButton(onBack).Content() },
                title = {
                    if (searchOpen.value) {
                        // Each keystroke clears the hits, so highlights never belong to an older
                        // query; the search itself waits for the keyboard's search action.
                        TextField(
                            query.value,
                            { query.value = it; hits.value = emptyList() },
                            placeholder = { Text(stringResource(R.string.vw_search_hint)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                runSearch(scope, renderer, searchJob, searching, toast, ctx, listState, textIndex, query, hits, hitIndex)
                            }),
                        )
                    } else key(version, saved.intValue) { DocumentHeader(doc, renderer, currentPage, goTo).Content() }
                },
                actions = {
                    if (searchOpen.value) {
                        with(TopBarActions(scope, listState, textIndex, toast, ctx, hits, hitIndex, renderer, searchJob, searching, query)) { Content() }
                        IconButton(closeSearch) { Icon(Icons.Filled.Close, stringResource(R.string.close)) }
                    } else {
                        IconButton({ searchOpen.value = true }) {
                            Icon(painterResource(R.drawable.twotone_search_24), stringResource(R.string.vw_search))
                        }
                        IconButton({ doc.undo() }, enabled = canUndo) {
                            Icon(Icons.AutoMirrored.Filled.Undo, stringResource(R.string.vw_undo_change))
                        }
                        IconButton({ doc.redoLast() }, enabled = canRedo) {
                            Icon(Icons.AutoMirrored.Filled.Redo, stringResource(R.string.redo))
                        }
                        IconButton({ menu.value = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.more)) }
                        // Below 840dp of screen width, the sidebar toggle is passed as null and
                        // left out of the menu; without protection info, annotating is allowed.
                        ViewerMenu(
                            expanded = menu.value, onClose = { menu.value = false },
                            night = night.value, onNight = { night.value = !night.value },
                            sidebar = if (LocalConfiguration.current.screenWidthDp >= 840) sidebar.value else null,
                            onSidebar = { sidebar.value = !sidebar.value },
                            seal = seal.value, onSeal = { seal.value = !seal.value; Prefs.integritySeal = seal.value },
                            canAnnotate = doc.protection?.canAnnotate ?: true,
                            onGoTo = { goTo.value = true }, onSave = save, onSaveCopy = saveCopy,
                            onEdit = { mode -> onAnnotate(currentPage.value, mode) }, onTool = onTool,
                        )
                    }
                },
            )
        },
        floatingActionButton = { ViewerScreenAnnotateButton(doc, onAnnotate, searchOpen, currentPage) },
    ) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize()) {
            // While no renderer exists, for instance after a failed open, the page area stays
            // empty.
            val src = renderer.value
            // A new source (after any change of the working file) rebuilds the pages from scratch.
            if (src != null) key(src) {
                // The return value is called with this BoxWithConstraints scope; pages count as
                // idle whenever the list is not scrolling.
                ViewerScreenBoxContent(
                    src, scope, listState, hScroll, sidebar, currentPage, night, pinch, zoom, pinchOrigin,
                    density, doc, !listState.isScrollInProgress, hits, hitIndex,
                )(this)
            }
        }
    }

    // The dialog needs the page count, so it is shown only while a renderer exists, and it closes
    // before the scroll is launched.
    renderer.value?.let { src ->
        if (goTo.value) GoToDialog(src.pageCount, { goTo.value = false }) { i ->
            goTo.value = false
            scope.launch { scrollToItem(listState, i) }
        }
    }
    if (askOverwrite.value) {
        // Dismissing leaves overwriteConfirmed unset, so the next save asks again.
        ConfirmDialog(
            title = stringResource(R.string.vw_overwrite_title),
            text = stringResource(R.string.vw_overwrite_text),
            confirmLabel = stringResource(R.string.vw_overwrite),
            onConfirm = {
                askOverwrite.value = false
                // Asked once per document: later saves go straight through.
                doc.overwriteConfirmed = true
                doc.source?.let { saveTo(it, false) }
            },
            onDismiss = { askOverwrite.value = false },
        )
    }
    // Uses the same busy runner as saveTo, so its label shows while a save runs.
    BusyOverlay(busy)
}
