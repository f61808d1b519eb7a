/*
 * Turns the selected pages of a PDF into image files. PdfToImagesViewModel holds the loaded
 * document, its load state, page sizes and the selection. The screen itself keeps the output
 * options (format, DPI, quality) and the range text. A document arrives through the source effect
 * or the picker. In the Ready state, the screen shows a selection header, a range field, a grid of
 * PageCells, the options and two buttons. Both buttons go through export, which renders the pages
 * with exportPages under the busy runner and then either shares them or copies them into a picked
 * folder. Back while busy cancels the job.
 */
package de.zenvozo.pdf.tools.images

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.scan.PageRanges
import de.zenvozo.pdf.scan.ScanIo
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF to images: [source] is the PDF to export (null = let the user pick one). Selected pages
 * are rendered at the chosen DPI and shared or written into a picked folder.
 */
@Composable
fun PdfToImagesScreen(source: Uri?, onBack: () -> Unit) {
    val context = LocalContext.current
    val vm: PdfToImagesViewModel = viewModel()
    val busy = rememberBusy()
    val toast = rememberToast()
    // The defaults are PNG, 150 dpi and quality 90. Android's PNG encoding ignores the quality
    // value, so quality only affects JPEG output.
    val png = remember { mutableStateOf(true) }
    val dpi = remember { mutableIntStateOf(150) }
    val quality = remember { mutableIntStateOf(90) }
    var range by remember { mutableStateOf("") }

    // The load is skipped when the ViewModel already holds this URI. The ViewModel outlives the
    // composable, so re-entering composition with the same source does not start a second load.
    LaunchedEffect(source) { if (source != null && vm.loadedUri != source) vm.load(source) }
    // This handler is enabled only while busy.active. At that point back cancels the running job,
    // and otherwise back goes to the normal handler.
    BackHandler(busy.active) { busy.cancel() }
    // OpenDocument returns null when the user cancels. A new file clears the range text so an old
    // range is not applied to it.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { range = ""; vm.load(uri) }
    }

    // Both outputs snapshot the options first, so changes made while exporting do not mix in.
    fun export(tree: Uri?) {
        // Sorting puts the files in page order. For example, a selection {4, 0, 2} is exported as
        // 0, 2, 4, which gives names ending in -1, -3 and -5.
        val pages = vm.selection.sorted()
        val asPng = png.value
        val mime = if (asPng) "image/png" else "image/jpeg"
        val d = dpi.intValue
        val q = quality.intValue
        // A failed or cancelled job reports through a toast rather than the screen, since this
        // screen has no message area.
        busy.run(context.getString(R.string.img_exporting), { e ->
            toast(context.getString(R.string.err_generic, e.userMessage()))
        }) {
            val files = exportPages(context, vm, pages, asPng, d, q)
            // A null tree means the user pressed Share rather than picking a folder.
            if (tree == null) {
                // Shared files must outlive this job: the receiving app reads them later.
                withContext(Dispatchers.Main) { shareExportedFiles(context, files, mime) }
            } else {
                // Each file is copied into the tree under its own name. The finally block deletes
                // the temporary files even when a write fails. Deleting the parent, which is the
                // per-export folder made by exportPages, works only once it is empty, and
                // firstOrNull copes with an empty list.
                try {
                    files.forEach { Saf.writeToTree(context, tree, it.name, mime, it) }
                } finally {
                    files.forEach { it.delete() }
                    files.firstOrNull()?.parentFile?.delete()
                }
                // The toast is shown only after every file is written, and the plural form follows
                // files.size.
                toast(context.resources.getQuantityString(R.plurals.img_saved_n, files.size, files.size))
            }
        }
    }
    // The folder picker returns null when cancelled, and then nothing is exported.
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) export(tree)
    }

    UcaScreen(title = stringResource(R.string.img_pdf_to_img_title), onBack = onBack) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // s is captured so the nested when below can smart-cast it and read Failed.message.
            when (val s = vm.state) {
                PdfLoad.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                PdfLoad.Ready -> Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.img_selected_of, vm.selection.size, vm.pageCount),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Select all covers indices 0 until pageCount, and select none empties the
                        // set. Neither button changes the range text.
                        TextButton(onClick = { vm.selection = (0 until vm.pageCount).toSet() }) {
                            Text(stringResource(R.string.img_select_all))
                        }
                        TextButton(onClick = { vm.selection = emptySet() }) { Text(stringResource(R.string.img_select_none)) }
                    }
                    // A range that does not parse leaves the selection as it is and marks the field.
                    OutlinedTextField(
                        value = range,
                        onValueChange = { text ->
                            range = text
                            PageRanges.parse(text, vm.pageCount)?.let { vm.selection = it }
                        },
                        label = { Text(stringResource(R.string.img_range)) },
                        placeholder = { Text(stringResource(R.string.img_range_hint)) },
                        isError = range.isNotBlank() && PageRanges.parse(range, vm.pageCount) == null,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Adaptive(96.dp) fits as many columns of at least 96 dp as the width allows.
                    // weight(1f) gives the grid only the space left after the header and controls,
                    // so the buttons stay on screen.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(96.dp),
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) { pageCells(vm) }
                    // The options panel gets the same pixel cap that exportPages applies to each
                    // page.
                    DpiQualityControls(dpi, quality, vm, png, MAX_EXPORT_PIXELS)
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Both buttons need a non-empty selection and no running job, so a second
                        // export cannot start while one runs.
                        val enabled = vm.selection.isNotEmpty() && !busy.active
                        Button(onClick = { export(null) }, enabled = enabled, modifier = Modifier.weight(1f).height(48.dp)) {
                            Icon(Icons.Filled.Share, null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.share))
                        }
                        // runCatching swallows a failed picker launch, so the tap then does
                        // nothing. ScanIo.initialTreeUri supplies the picker's starting location.
                        OutlinedButton(
                            onClick = { runCatching { folder.launch(ScanIo.initialTreeUri()) } },
                            enabled = enabled,
                            modifier = Modifier.weight(1f).height(48.dp),
                        ) {
                            Icon(Icons.Filled.Folder, null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.img_to_folder))
                        }
                    }
                }
                else -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A locked file and a failed load are shown in the error colour. Any other
                    // state, such as nothing loaded yet, shows the pick hint.
                    when (s) {
                        PdfLoad.Locked -> NoticeBox(stringResource(R.string.img_pdf_locked), color = MaterialTheme.colorScheme.error)
                        is PdfLoad.Failed -> NoticeBox(s.message, color = MaterialTheme.colorScheme.error)
                        else -> Text(stringResource(R.string.img_pick_pdf_hint), textAlign = TextAlign.Center)
                    }
                    // With the open document as source there is nothing else to pick.
                    if (source == null) {
                        Spacer(Modifier.height(16.dp))
                        PickPdfButton(this@Box, pick)
                    }
                }
            }
            // Drawn last in the box, the overlay lies above every state of the screen.
            BusyOverlay(busy)
        }
    }
}
