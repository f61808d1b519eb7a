package de.zenvozo.pdf.edit

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.TextLine
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.ConfirmDialog
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.viewer.Doc
import de.zenvozo.pdf.viewer.PageSource

/**
 * The editor around one page [source] of [doc]: top bar (close, page label, undo/redo, menu,
 * apply), the page with its items, the tool bars, and every popup. [mode] picks what is open on
 * entry: the signature or stamp sheet, the Text tool, or the default Pen (annotate).
 * The company account's parts come in through [companyOn], [logo] and [companyBlock].
 */
@Composable
internal fun EditorHost(
    doc: Doc,
    source: PageSource,
    startPage: Int,
    mode: String,
    onBack: () -> Unit,
    lineAt: (page: Int, u: Float, v: Float) -> TextLine?,
    companyOn: Boolean = false,
    logo: () -> Bitmap? = { null },
    companyBlock: @Composable (onPlace: (Bitmap) -> Unit, onDismiss: () -> Unit) -> Unit = { _, _ -> },
    state: EditorState = remember(doc) { EditorState(source.pageCount, startPage) },
) {
    val ctx = LocalContext.current
    val busy = rememberBusy()
    val toast = rememberToast()
    val pop = remember { mutableStateOf<Pop?>(null) }
    val menu = remember { mutableStateOf(false) }
    // The last rendered page bitmap, where the cover tool samples the background colour.
    val pageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    DisposableEffect(Unit) { ImageBankDisposer() }
    LaunchedEffect(Unit) {
        when (mode) {
            "sign" -> pop.value = Pop.Signature
            "stamp" -> pop.value = Pop.Stamp
            "text" -> state.tool = Tool.Text
        }
    }
    BackHandler { if (state.dirty) pop.value = Pop.Discard else onBack() }
    val aspectOf = { p: Int -> source.sizes[p].w / source.sizes[p].h }
    val close = { pop.value = null }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { CloseButton(state, onBack, pop)() },
                title = { PageCountLabel(state)() },
                actions = { editorTopBarActions(state, busy, ctx, toast, doc, onBack, menu, companyOn, pop) },
            )
        },
        bottomBar = { EditorBottomBar(state, companyOn, pop) },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // A new source (after a flatten swapped the file) starts the page afresh.
            key(source) {
                EditorPage(
                    state, source, stringResource(R.string.page_n_of, state.page + 1, state.pageCount),
                    onRequestText = { existing, anchor -> pop.value = if (existing != null) Pop.TextEdit(existing) else Pop.TextNew(anchor) },
                    onRequestNote = { existing, u, v -> pop.value = Pop.Note(existing, u, v) },
                    onCover = { r, line -> pop.value = Pop.Cover(r, line, sampleBackground(pageBitmap.value, r)) },
                    lineAt = lineAt,
                    onBitmap = { pageBitmap.value = it },
                )
            }
        }
    }

    val pageH = source.sizes[state.page].h
    when (val p = pop.value) {
        null -> Unit
        Pop.Signature -> SignatureSheet(close) { bmp -> close(); placeBitmap(state, bmp, ImageKind.Signature, aspectOf(state.page)) }
        Pop.Stamp -> StampSheet(
            close,
            onText = { label, date, color -> close(); placeStamp(state, label, date, color, aspectOf(state.page)) },
            onImage = { bmp -> close(); placeBitmap(state, bmp, ImageKind.Stamp, aspectOf(state.page), 0.3f) },
        )
        Pop.Logo -> {
            val bmp = remember { logo() }
            if (bmp == null) {
                val msg = stringResource(R.string.ed_no_logo)
                LaunchedEffect(Unit) { toast(msg); close() }
            } else {
                LogoSheet(close) { pos, rel, opacity, all -> close(); placeLogo(state, bmp, pos, rel, opacity, all, aspectOf) }
            }
        }
        Pop.Company -> companyBlock({ bmp -> close(); placeBitmap(state, bmp, ImageKind.CompanyBlock, aspectOf(state.page), 0.5f) }, close)
        Pop.Flatten -> ConfirmDialog(
            stringResource(R.string.ed_flatten_page), stringResource(R.string.ed_flatten_text), stringResource(R.string.ed_flatten_do),
            onConfirm = {
                close()
                busy.run(ctx.getString(R.string.working), { toast(it.userMessage()) }) { PageRasterizer(ctx, doc, state.page).invoke(this) }
            },
            onDismiss = close,
        )
        Pop.SaveMode -> SaveModeDialog(close)
        Pop.Discard -> ConfirmDialog(
            stringResource(R.string.ed_discard_title), stringResource(R.string.ed_discard_text), stringResource(R.string.ed_discard),
            onConfirm = { close(); onBack() }, onDismiss = close,
        )
        is Pop.TextNew -> TextDialog(
            stringResource(R.string.ed_add_text), TextSpec("", state.fontSize, state.color, state.bold, state.align),
            onDone = { spec ->
                close()
                // The choices made here become the defaults for the next text box.
                state.fontSize = spec.size; state.color = spec.color; state.bold = spec.bold; state.align = spec.align
                state.add(spec.toItem(newId(), state.page, p.rect, pageH), select = true)
            },
            onDismiss = close,
        )
        is Pop.TextEdit -> TextDialog(
            stringResource(R.string.ed_edit_text), TextSpec(p.item.text, p.item.sizePt, p.item.color, p.item.bold, p.item.align),
            onDone = { spec -> close(); state.replace(spec.toItem(p.item.id, p.item.page, p.item.rect, pageH).copy(cover = p.item.cover)) },
            onDismiss = close,
        )
        is Pop.Note -> NoteDialog(
            p.existing,
            onDone = { text, color ->
                close()
                val e = p.existing
                when {
                    e == null -> state.add(NoteItem(newId(), state.page, p.u, p.v, text, color))
                    text.isBlank() -> state.remove(e.id)
                    else -> state.replace(e.copy(text = text, color = color))
                }
            },
            onDismiss = close,
        )
        is Pop.Cover -> CoverDialog(
            p.line,
            onDone = { text ->
                close()
                // The replacement takes the found line's size and weight, so it reads like the text it covers.
                state.add(
                    TextItem(
                        newId(), state.page, p.rect.norm(), text.trim(), p.line?.sizePt ?: state.fontSize, 0xFF111111.toInt(),
                        bold = p.line?.bold ?: false, cover = p.bg,
                    ),
                )
            },
            onDismiss = close,
        )
    }
    BusyOverlay(busy)
}
