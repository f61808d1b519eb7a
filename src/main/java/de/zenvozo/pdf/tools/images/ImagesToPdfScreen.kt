/*
 * Shows a screen that keeps an ordered list of images in a view model, fills it from the launch
 * arguments and from two pickers, and lets each row be moved, removed or rotated. Page size,
 * orientation, margin and quality are edited on the same view model. Saving stores the options,
 * asks the system for a target document, snapshots the list and options, and then writes a
 * temporary PDF with one page per image. That file is copied to the target and opened. A shared
 * busy controller disables the save button while a job runs, shows progress and makes Back cancel
 * the job.
 */
package de.zenvozo.pdf.tools.images

import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.scan.ImagePdfWriter
import de.zenvozo.pdf.scan.Paper
import de.zenvozo.pdf.scan.ScanIo
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.SectionTitle
import de.zenvozo.pdf.ui.UcaCard
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Images to PDF: collects images into an ordered list with page options and saves them
 * as one PDF via SAF, one page per image in list order.
 */
@Composable
fun ImagesToPdfScreen(
    initial: List<Uri>,
    onBack: () -> Unit,
    onOpenPdf: (Uri) -> Unit,
) {
    // The context is captured once and used for strings, the temporary file and the content
    // resolver.
    val context = LocalContext.current
    // The view model outlives recomposition and configuration changes, so it holds the list, the
    // options and the seeding flag.
    val vm: ImagesToPdfViewModel = viewModel()
    // The busy controller drives the overlay, gates the save button and Back, and takes progress
    // steps and cancellation.
    val busy = rememberBusy()
    val toast = rememberToast()

    // Seed images are added once per VM; the effect must not add them again.
    LaunchedEffect(Unit) {
        // The flag lives in the view model, so a recreated composition reruns this effect but
        // skips the add, and the seed list is not duplicated.
        if (!vm.initialized) {
            vm.initialized = true
            vm.add(initial)
        }
    }
    // Back cancels a running job instead of leaving the screen.
    BackHandler(busy.active) { busy.cancel() }

    // Two pick paths, both multi-select: photo picker first; if it can't be launched on this
    // device, fall back to the plain document picker (image/*).
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { vm.add(it) }
    // Both launchers feed the same vm.add, so images from either picker join the end of one list.
    val files = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { vm.add(it) }
    // The returned Result reflects only the photo picker launch; if the fallback launch also
    // fails, its own runCatching swallows the error.
    fun openGallery(): Result<Unit> {
        val ok = runCatching {
            gallery.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                ),
            )
        }
        // The fallback runs only when launching the photo picker threw.
        if (ok.isFailure) runCatching { files.launch(arrayOf("image/*")) }
        return ok
    }
    // Opens the document picker directly, limited to image MIME types.
    fun openFiles() = runCatching { files.launch(arrayOf("image/*")) }

    // Writes a local temp file, then copies it to the SAF target behind the busy overlay;
    // on success the new PDF is opened.
    val createPdf = rememberLauncherForActivityResult(ScanIo.CreatePdf()) { target ->
        if (target == null) return@rememberLauncherForActivityResult // system dialog cancelled
        // Snapshot everything the job needs before suspending.
        val list = vm.items.toList()
        // The paper, orientation, margin in points and quality are read now, so edits made during
        // the job do not affect this PDF.
        val paper = vm.paper
        val orientation = vm.orientation
        val marginPt = vm.margin.pt
        val quality = vm.quality
        // On failure the error handler shows a generic error toast that includes the exception's
        // user message.
        busy.run(context.getString(R.string.img_creating), { e ->
            toast(context.getString(R.string.err_generic, e.userMessage()))
        }) {
            // A local file with a pdf suffix receives the output before anything touches the
            // user's chosen document.
            val temp = Saf.tempFile(context, "pdf")
            // Set only after the copy succeeds, so the finally block can tell success from any
            // failure or cancellation.
            var written = false
            try {
                // Pages are produced one by one, by index into the snapshot.
                ImagePdfWriter.write(
                    temp, list.size, paper, orientation, marginPt,
                    { index -> encodePage(list, context, quality, index) },
                ) { done, total -> busy.step(done, total) }
                // A failure here leaves written false, so the half-written target is deleted as
                // well.
                Saf.writeTo(context, temp, target)
                written = true
                // The callback is moved to the main thread because the job block may run on
                // another dispatcher.
                withContext(Dispatchers.Main) { onOpenPdf(target) }
            } finally {
                // The temporary file is removed on every outcome, including cancellation.
                temp.delete()
                // Cancelled / failed write -> remove the document the system already
                // created via CreateDocument instead of leaving an empty PDF behind.
                if (!written) {
                    // A failed delete is ignored, so cleanup cannot replace the original error.
                    runCatching {
                        DocumentsContract.deleteDocument(context.contentResolver, target)
                    }
                }
            }
        }
    }

    // The two top bar actions stay available even when the list is not empty.
    UcaScreen(
        title = stringResource(R.string.img_to_pdf_title),
        onBack = onBack,
        actions = {
            IconButton(onClick = { openGallery() }) {
                Icon(Icons.Filled.Photo, stringResource(R.string.img_add_gallery))
            }
            IconButton(onClick = { openFiles() }) {
                Icon(Icons.Filled.AttachFile, stringResource(R.string.img_add_files))
            }
        },
    ) { scaffoldPad ->
        Box(Modifier.padding(scaffoldPad).fillMaxSize()) {
                // With no images the add buttons replace the list, the options and the save
                // button.
                if (vm.items.isEmpty()) {
                    // Empty state: prominent add actions as the primary CTA.
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.PhotoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            stringResource(R.string.img_empty),
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(20.dp))
                        Button(onClick = { openGallery() }, modifier = Modifier.height(48.dp)) {
                            Icon(Icons.Filled.Photo, null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.img_add_gallery))
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = { openFiles() },
                            modifier = Modifier.height(48.dp),
                        ) {
                            Icon(Icons.Filled.AttachFile, null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.img_add_files))
                        }
                    }
                } else {
                    Column(Modifier.fillMaxSize()) {
                        // The weight makes the list take the space left over, which pins the save
                        // button to the bottom. Rows are keyed by item.key, so a moved row keeps
                        // its composition state, such as a loaded thumbnail, while its index
                        // changes.
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rows never take vm; callbacks delegate to it.
                            itemsIndexed(
                                items = vm.items,
                                key = { _, item -> item.key },
                            ) { index, item ->
                                ImageRow(
                                    item = item,
                                    index = index,
                                    count = vm.items.size,
                                    onUp = { vm.move(index, -1) },
                                    onDown = { vm.move(index, +1) },
                                    onRemove = { vm.remove(index) },
                                    onRotate = { vm.rotate(index) },
                                )
                            }
                            // The options card is the last lazy item, with its own fixed key, so
                            // it scrolls below the rows.
                            item("options") { OptionsCard(vm) }
                        }
                        // The options are stored before the system dialog opens. The suggested
                        // file name is Images- plus a stamp with a .pdf suffix, and the button is
                        // disabled while a job runs so a second job cannot start.
                        Button(
                            onClick = {
                                vm.saveOptions()
                                createPdf.launch("Images-" + ScanIo.stamp() + ".pdf")
                            },
                            enabled = !busy.active,
                            // Full-width CTA.
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(52.dp),
                        ) { PdfButtonContent(vm)(this) }
                    }
                }
                // The overlay is the last child of the Box, so it draws above the list and the
                // button.
                BusyOverlay(busy)
            }
    }
}

/**
 * The row holds no view model; index and count decide which arrows are enabled. With three items,
 * index 0 has no Up arrow and index 2 has no Down arrow.
 */
@Composable
internal fun ImageRow(
    item: ImageItem,
    index: Int,
    count: Int,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onRemove: () -> Unit,
    onRotate: () -> Unit,
) {
    val context = LocalContext.current
    // The URI is the only key of the thumbnail state, so a rotation change does not reload the
    // image; only the rotate modifier redraws it.
    val uri = item.uri
    // Thumbnail loaded on Dispatchers.IO; null until loaded.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, uri) {
        // Until loading finishes the value is null and only the placeholder background shows.
        value = withContext(Dispatchers.IO) { loadThumb(context, item) }
    }
    // Card-like container: surface tint + outline via Modifier.border.
    val rowShape = RoundedCornerShape(14.dp)
    // Clipping comes before the background so the fill follows the rounded shape, and the padding
    // comes last so it lands inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, rowShape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
                contentAlignment = Alignment.Center,
            ) {
                // Rotation is applied at draw time in degrees, converted from the item's integer
                // rotation.
                bitmap?.let {
                    // The preview shows the item's current rotation.
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().rotate(item.rotation.toFloat()),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // The page label is one-based: index 0 shows page 1.
                Text(
                    text = stringResource(R.string.page_n, index + 1),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = item.name,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Up is disabled on the first row, so move is never asked to go above index 0.
            IconButton(onClick = onUp, enabled = index > 0) {
                Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.img_move_up))
            }
            // Down is disabled on the last row, for example index 4 when count is 5.
            IconButton(onClick = onDown, enabled = index < count - 1) {
                Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.img_move_down))
            }
            // Remove and rotate have no enabled condition and act on this row's current index.
            IconButton(onClick = onRemove) {
                Icon(Icons.Filled.Close, stringResource(R.string.remove))
            }
            IconButton(onClick = onRotate) {
                Icon(Icons.Filled.Replay, stringResource(R.string.scan_rotate))
            }
        }
    }
}

/**
 * The card reads and writes view model fields directly, so each chip or slider change recomposes
 * the card.
 */
@Composable
internal fun OptionsCard(vm: ImagesToPdfViewModel) {
    Column(Modifier.fillMaxWidth()) {
        SectionTitle(stringResource(R.string.img_options))
        UcaCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.scan_page_size), style = MaterialTheme.typography.labelLarge)
            ChipRow { PaperChips(vm) }

            // With the FIT page size the orientation chips are hidden, but the stored orientation
            // is still passed to the writer.
            if (vm.paper != Paper.FIT) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.img_orientation), style = MaterialTheme.typography.labelLarge)
                ChipRow { OrientationChips(vm) }
            }

            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.img_margins), style = MaterialTheme.typography.labelLarge)
            ChipRow { MarginChips(vm) }

            Spacer(Modifier.height(8.dp))
            // The label shows the current quality number from the view model.
            Text(stringResource(R.string.img_quality, vm.quality), style = MaterialTheme.typography.labelLarge)
            // The slider snaps to multiples of 5, and rounding guards against float drift, so a
            // value of 70.0001 is stored as 70.
            Slider(
                value = vm.quality.toFloat(),
                onValueChange = { vm.quality = it.roundToInt() },
                valueRange = 40f..100f,
                // Steps every 5 from 40..100 -> (100-40)/5 - 1 = 11 inner steps.
                steps = 11,
            )
            // A short hint text follows the slider.
            Text(
                stringResource(R.string.img_quality_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Horizontally scrollable chip row.
 */
@Composable
fun ChipRow(content: @Composable () -> Unit) {
    // The scroll position is remembered across recompositions of the row.
    val scroll = rememberScrollState()
    // Horizontal scrolling lets a set of chips wider than the screen stay on one line.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(scroll).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** One selectable option as a chip, with the shared minimum touch target. */
@Composable
fun Chip(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled chip is drawn greyed out and does not accept clicks. The single-line label keeps
    // every chip the same height.
    FilterChip(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        label = { Text(label, maxLines = 1) },
        modifier = Modifier.heightIn(min = 48.dp), // stable minimum touch target
    )
}
