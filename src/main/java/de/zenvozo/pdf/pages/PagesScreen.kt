/*
 * Holds the organiser's whole state in remembered Compose state: the entry list, a selection map
 * keyed by entry key, the edited flag, and the drag key and pointer position, all handed to the
 * grid, drag gesture, bottom bar and top actions. Picker results run inside busy.run with their
 * own error toasts, and the renderers for the document and for inserted PDFs are closed together
 * when the screen leaves. Back goes straight out only while nothing is edited.
 */
package de.zenvozo.pdf.pages

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.ConfirmDialog
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.viewer.Doc
import de.zenvozo.pdf.viewer.PageRenderer
import java.io.File

/** Page organiser: reorder, rotate, duplicate, delete, extract and insert pages, then Apply to the document. */
@Composable
fun PagesScreen(doc: Doc, onBack: () -> Unit) {
    val context = LocalContext.current
    val toast = rememberToast()
    val busy = rememberBusy()
    val renderer = remember { PageRenderer(context, doc.work) }
    // Renderers of inserted PDFs, keyed by their cached copy; closed with the screen's own.
    val externals = remember { HashMap<File, PageRenderer>() }
    // With the Unit key the disposer runs once, when the screen leaves composition.
    DisposableEffect(Unit) { PagesRendererDisposer(renderer, externals) }
    val entries = remember {
        // One Existing entry per page of the working file; keys come from the process-wide
        // counter, so they differ from any key handed out before.
        mutableStateListOf<Entry>().apply { repeat(renderer.pageCount) { add(Entry(keySeq++, PageSpec.Existing(it))) } }
    }
    // Keyed by entry key rather than index, so a selection follows its page when the list is
    // reordered.
    val selected = remember { mutableStateMapOf<Long, Boolean>() }
    val changed = remember { mutableStateOf(false) }
    // Read by the save-document callback; nothing is written unless it was set and the user picked
    // a target.
    val extractFile = remember { mutableStateOf<File?>(null) }
    val dragKey = remember { mutableStateOf<Long?>(null) }
    val dragPos = remember { mutableStateOf(Offset.Zero) }
    val confirmLeave = remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    // General failures show the error's own message; insert failures below show one fixed text
    // instead.
    val onError = { t: Throwable -> toast(context.getString(R.string.err_generic, t.userMessage())) }
    val insertFailed = { _: Throwable -> toast(context.getString(R.string.pg_insert_failed)) }

    val saveExtract = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val out = extractFile.value
        if (uri != null && out != null) busy.run(context.getString(R.string.working), onError) { saveExtractInto(this, context, out, uri, toast) }
    }
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) busy.run(context.getString(R.string.working), insertFailed) {
            pickPdfInto(this, context, uri, toast, externals, entries, selected, changed)
        }
    }
    // Cancelling the picker yields an empty list, which starts no work.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) busy.run(context.getString(R.string.working), insertFailed) {
            importImages(uris, context, entries, selected, changed)
        }
    }
    // Leaving with unapplied edits asks first, from the back arrow and the system back alike.
    val back = { if (changed.value) confirmLeave.value = true else onBack() }
    BackHandler(onBack = back)
    UcaScreen(
        stringResource(R.string.pg_title), back,
        actions = { PagesRowActions(entries, selected, changed, toast, context, busy, doc, onBack) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            Column(Modifier.fillMaxSize()) {
                Text(
                    stringResource(R.string.pg_hint), Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Built once: the state objects it captures are themselves remembered, so the same
                // ones stay valid.
                val gesture = remember { PagesDragGesture(gridState, dragKey, dragPos, entries, changed) }
                val gridItem = PagesGridItem(entries, gridState, dragKey, dragPos, renderer, externals, selected)
                // Cells are at least 112 dp wide, as many per row as fit; the drag gesture spans
                // the whole grid, and its Unit key keeps it from restarting on recomposition.
                LazyVerticalGrid(
                    GridCells.Adaptive(112.dp),
                    Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { gesture(this) },
                    state = gridState,
                ) {
                    // Stable entry keys let the grid keep each cell's state, such as its loaded
                    // thumbnail, when pages move.
                    items(entries.size, key = { entries[it].key }) { gridItem(this, it) }
                }
                BottomAppBar {
                    PagesRowContent(toast, context, busy, doc, saveExtract, renderer, pickPdf, pickImages, entries, selected, changed, extractFile)
                }
            }
            // Drawn last in the box, so it sits over the grid and bar while work runs.
            BusyOverlay(busy)
        }
    }
    // Confirming leaves without the unapplied edits; dismissing stays on the screen.
    if (confirmLeave.value) ConfirmDialog(
        stringResource(R.string.ed_discard_title), stringResource(R.string.pg_discard_text), stringResource(R.string.ed_discard),
        onConfirm = { confirmLeave.value = false; onBack() }, onDismiss = { confirmLeave.value = false },
    )
}
