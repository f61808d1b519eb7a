/*
 * Draws the crop and review screens of the scan flow, a zoomed loupe used while cropping, and the
 * routine that saves the pages as a PDF. CropStage decodes the photo off the main thread and keeps
 * the corner quad, the dragged-handle index and the measured canvas size in Compose state. It
 * derives a transform that fits the image inside the canvas minus a margin, then passes all of it
 * to CropStageContent. ReviewStage reads pages, selection and the working flag from ScanViewModel
 * and sends every page edit back to it; its dialogs are driven by local boolean states. Saving
 * first asks for a target document through a launcher, then save() writes the PDF inside a Busy
 * task.
 */
package de.zenvozo.pdf.scan

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.ConfirmDialog
import de.zenvozo.pdf.ui.Uca
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Draws a zoomed loupe around [c] in the top corner away from it, with the quad [vp] and a crosshair. */
internal fun DrawScope.magnifier(
    img: ImageBitmap,
    c: Offset,
    dstOff: IntOffset,
    dstSize: IntSize,
    vp: List<Offset>,
    accent: Color,
) {
    // Maps a canvas point into the loupe by taking its offset from the touch point c, scaling it
    // by f and adding it to center, so c itself lands exactly on center; with c=(100,100),
    // center=(300,80), f=2.5 and p=(110,100), the result is (325,80).
    fun m(center: Offset, f: Float, p: Offset) = center + (p - c) * f
    val r = 56.dp.toPx(); val gap = 12.dp.toPx()
    // The loupe sits at the top, on the side away from the finger: a touch in the left half puts
    // it at the right edge (width minus radius minus gap), otherwise at the left edge.
    val center = Offset(if (c.x < size.width / 2) size.width - r - gap else r + gap, gap + r)
    val path = Path().apply { addOval(Rect(center, r)) }
    // Clipping to the oval keeps the enlarged image and the quad lines inside the round loupe.
    clipPath(path) {
        // The black fill shows wherever the enlarged image does not cover the loupe, for example
        // near the photo's edges.
        drawRect(Color.Black, Offset(center.x - r, center.y - r), Size(2 * r, 2 * r))
        val zoom = 2.5f
        // The image's top-left corner goes through the same mapping as the quad, and its size is
        // scaled by the same zoom, so the image pixel under c appears at the loupe's center.
        val imgLeft = m(center, zoom, Offset(dstOff.x.toFloat(), dstOff.y.toFloat()))
        drawImage(
            img,
            srcOffset = IntOffset.Zero, srcSize = IntSize(img.width, img.height),
            dstOffset = IntOffset(imgLeft.x.roundToInt(), imgLeft.y.roundToInt()),
            dstSize = IntSize((dstSize.width * zoom).roundToInt(), (dstSize.height * zoom).roundToInt()),
            filterQuality = FilterQuality.Medium,
        )
        // The quad inside the loupe so you see which edge you grabbed.
        for (i in 0..3) {
            // Needs at least four points in vp; the index wraps with % 4 so the last corner joins
            // back to the first and closes the quad.
            val a = m(center, zoom, vp[i]); val b = m(center, zoom, vp[(i + 1) % 4])
            drawLine(accent, a, b, strokeWidth = 2.dp.toPx())
        }
    }
    // The ring is drawn after the clip has ended, so the full stroke width shows on the loupe's
    // edge.
    drawCircle(Color.White, r, center, style = Stroke(2.dp.toPx()))
    val tick = 10.dp.toPx()
    // The two short crosshair lines cross at center, which is exactly the touched point c.
    drawLine(accent, center - Offset(tick, 0f), center + Offset(tick, 0f), 1.5.dp.toPx())
    drawLine(accent, center - Offset(0f, tick), center + Offset(0f, tick), 1.5.dp.toPx())
}

/** Crop stage: drag the four corner handles over the photo; corners are kept in image pixels. */
@Composable
fun CropStage(model: ScanViewModel, crop: ScanMode.Crop) {
    val capture = crop.capture
    val ctx = LocalContext.current
    val toast = rememberToast()

    // System back leaves the crop only while the view model is idle and is ignored during work.
    BackHandler { if (!model.working) model.cancelCrop(crop) }

    // Decoding runs on the IO dispatcher and restarts only when capture.raw changes; the value
    // stays null while decoding and also when BitmapFactory cannot decode the file.
    val image = produceState<ImageBitmap?>(null, capture.raw) {
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(capture.raw.path)?.asImageBitmap() }
    }
    // Keyed on crop, so a new crop mode object resets the editable corners to the quad stored on
    // its capture.
    val quad = remember(crop) { mutableStateOf(capture.quad) }
    // Starts at -1, before any handle has been grabbed.
    val drag = remember { mutableIntStateOf(-1) }
    // Stays zero until the canvas reports its size, and tf stays null until then.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // The margin is in pixels as a Double so it can go straight into the geometry math with the
    // image dimensions.
    val margin = with(density) { 28.dp.toPx() }.toDouble()
    val grab = with(density) { 48.dp.toPx() }

    // When the canvas is too small for the margin on both sides, there is no transform, e.g. a 120
    // px wide canvas with a 70 px margin gives null because 120 <= 140. Otherwise the image is
    // fitted into the inner area, and the margin is added to fit's offsets, which are measured
    // from the inner area's corner.
    val tf: Transform? = canvasSize.value.let { cs ->
        if (cs.width <= 2 * margin || cs.height <= 2 * margin) null
        else ScanGeometry.fit(capture.width.toDouble(), capture.height.toDouble(), cs.width - 2 * margin, cs.height - 2 * margin)
            .let { Transform(it.scale, it.dx + margin, it.dy + margin) }
    }
    val imgW = capture.width.toDouble()
    val imgH = capture.height.toDouble()

    // The toolbar back action follows the same rule as system back: it cancels the crop only while
    // the model is idle.
    UcaScreen(stringResource(R.string.scan_crop_title), onBack = {
        if (!model.working) model.cancelCrop(crop)
    }) { pad ->
        CropStageContent(model, tf, quad, grab, imgW, imgH, canvasSize, drag, image, capture, crop, toast, ctx)(pad)
    }
}

/** Blocks stray interaction while the view model is working. */
@Composable
internal fun WorkingOverlay() {
    // The clickable with an empty handler takes every tap on the dimmed layer, so controls
    // underneath cannot be used while work runs.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(enabled = true, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/** The scanned document: preview of the selected page, filters, page actions and a thumbnail strip. */
@Composable
fun ReviewStage(vm: ScanViewModel, onBack: () -> Unit, onOpenPdf: (Uri) -> Unit) {
    val ctx = LocalContext.current
    val toast = rememberToast()
    val busy = rememberBusy()
    val confirmDiscard = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val showSave = remember { mutableStateOf(false) }
    // Paper size and quality are seeded from Prefs when the screen enters composition; the quality
    // is clamped to 40..100 to match the slider, so a stored 30 shows as 40.
    val paper = remember { mutableStateOf(Prefs.scanPageSize) }
    val quality = remember { mutableIntStateOf(Prefs.scanJpegQuality.coerceIn(40, 100)) }
    // While a save runs, back cancels it; otherwise it asks before discarding the scan.
    BackHandler {
        if (busy.active) {
            busy.cancel()
        } else {
            confirmDiscard.value = true
        }
    }

    // The result is null when the user cancels the document picker, and then nothing is saved.
    val saveLauncher = rememberLauncherForActivityResult(ScanIo.CreatePdf()) { uri ->
        if (uri != null) save(vm, busy, ctx, quality, paper, toast, onOpenPdf, uri)
    }

    // The title is formatted with the current page count, and toolbar back always opens the
    // discard confirmation.
    UcaScreen(
        stringResource(R.string.scan_review_title, vm.pages.size),
        onBack = { confirmDiscard.value = true },
        actions = {
            IconButton(onClick = { vm.mode = ScanMode.Camera() }, enabled = !vm.working) {
                Icon(Icons.Rounded.AddAPhoto, stringResource(R.string.scan_add_page))
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Clamps a stale selection into range, for example selected 5 with three pages shows
            // page index 2. With no pages sel becomes 0 and page is null, which disables the page
            // controls.
            val sel = vm.selected.coerceIn(0, (vm.pages.size - 1).coerceAtLeast(0))
            val page = vm.pages.getOrNull(sel)
            Column(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (page != null) PagePreview(page, sel)
                }
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip sets the filter of the selected page only and is checked when it
                    // matches that page's filter.
                    ScanFilter.all.forEach { f ->
                        FilterChip(
                            selected = page?.filter == f,
                            onClick = { vm.setFilter(sel, f) },
                            label = { Text(filterLabel(f)) },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = !vm.working && page != null,
                        )
                    }
                    // Shown only with more than one page; it copies the selected page's filter to
                    // every page.
                    if (vm.pages.size > 1 && page != null) {
                        TextButton(
                            onClick = { vm.setFilterAll(page.filter) },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = !vm.working,
                        ) { Text(filterLabel(page.filter)) }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    val enabled = !vm.working && page != null
                    // Moving is disabled at the ends: left when the first page is selected, right
                    // when the last one is.
                    IconButton(onClick = { vm.move(sel, -1) }, enabled = enabled && sel > 0) {
                        Icon(Icons.Rounded.ChevronLeft, stringResource(R.string.scan_move_left))
                    }
                    IconButton(onClick = { vm.rotate(sel) }, enabled = enabled) {
                        Icon(Icons.Rounded.RotateRight, stringResource(R.string.scan_rotate))
                    }
                    IconButton(onClick = { vm.editCrop(sel) }, enabled = enabled) {
                        Icon(Icons.Rounded.Crop, stringResource(R.string.scan_crop))
                    }
                    IconButton(onClick = { vm.mode = ScanMode.Camera(sel) }, enabled = enabled) {
                        Icon(Icons.Rounded.CameraAlt, stringResource(R.string.scan_retake))
                    }
                    // Deleting goes through a confirmation dialog, not straight to the view model.
                    IconButton(onClick = { confirmDelete.value = true }, enabled = enabled) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.delete))
                    }
                    IconButton(onClick = { vm.move(sel, 1) }, enabled = enabled && sel < vm.pages.lastIndex) {
                        Icon(Icons.Rounded.ChevronRight, stringResource(R.string.scan_move_right))
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by page id lets thumbnails keep their identity when pages are moved
                    // or deleted.
                    itemsIndexed(vm.pages, key = { _, p -> p.id }) { i, p ->
                        PageThumb(p, i, i == sel) { vm.selected = i }
                    }
                    // A trailing tile with the same size as the thumbnails opens the camera to add
                    // a page.
                    item {
                        Box(
                            Modifier
                                .size(56.dp, 72.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                                .clickable(enabled = !vm.working) { vm.mode = ScanMode.Camera() },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Rounded.Add, stringResource(R.string.scan_add_page)) }
                    }
                }
                // Opens the options dialog rather than the picker, and is disabled with no pages
                // or while the model is working.
                Button(
                    onClick = { showSave.value = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(52.dp),
                    enabled = !vm.working && vm.pages.isNotEmpty(),
                ) {
                    Icon(Icons.Rounded.PictureAsPdf, null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.scan_save_pdf))
                }
            }
            // Both overlays come after the Column inside the Box, so they are drawn over the whole
            // screen.
            if (vm.working) WorkingOverlay()
            BusyOverlay(busy)
        }
    }

    if (showSave.value) {
        AlertDialog(
            onDismissRequest = { showSave.value = false },
            confirmButton = { ReviewSaveButton(saveLauncher, paper, quality, showSave) },
            dismissButton = {
                TextButton(onClick = { showSave.value = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.scan_save_pdf)) },
            text = {
                Column {
                    Text(stringResource(R.string.scan_page_size), style = MaterialTheme.typography.labelLarge)
                    // The paper choice is stored as "a4" or "original"; save() checks only for
                    // "original", so any other value gives A4 pages.
                    RadioRow(stringResource(R.string.scan_size_a4), selected = paper.value == "a4") {
                        paper.value = "a4"
                    }
                    RadioRow(stringResource(R.string.scan_size_original), selected = paper.value == "original") {
                        paper.value = "original"
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.img_quality, quality.intValue),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // With 11 steps the slider has 13 stops from 40 to 100 in steps of 5, and each
                    // value is rounded to an Int.
                    Slider(
                        value = quality.intValue.toFloat(),
                        onValueChange = { quality.intValue = it.roundToInt() },
                        valueRange = 40f..100f,
                        steps = 11,
                    )
                    Text(
                        stringResource(R.string.img_quality_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }

    if (confirmDiscard.value) {
        ConfirmDialog(
            title = stringResource(R.string.scan_discard_title),
            text = stringResource(R.string.scan_discard_text, vm.pages.size),
            confirmLabel = stringResource(R.string.scan_discard),
            onConfirm = { confirmDiscard.value = false; onBack() },
            onDismiss = { confirmDiscard.value = false },
        )
    }

    if (confirmDelete.value) {
        ConfirmDialog(
            title = stringResource(R.string.scan_delete_title),
            text = stringResource(R.string.scan_delete_text),
            confirmLabel = stringResource(R.string.delete),
            onConfirm = { confirmDelete.value = false; vm.delete(vm.selected) },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

@Composable
fun RadioRow(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The whole row is selectable with the radio role; the RadioButton has no click handler of its
    // own, so a tap is handled once and the row reads as a single control.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun filterLabel(name: String): String = stringResource(
    when (name) {
        ScanFilter.BW -> R.string.scan_filter_bw
        ScanFilter.GRAY -> R.string.scan_filter_gray
        ScanFilter.ORIGINAL -> R.string.scan_filter_original
        else -> R.string.scan_filter_enhance
    },
)

@Composable
private fun PagePreview(page: ScanPage, i: Int) {
    // Decode the page output in the background; show the thumb until it is ready.
    val full by produceState<ImageBitmap?>(null, page.out) {
        // Runs on the IO dispatcher and restarts whenever page.out changes; it stays null if the
        // file cannot be decoded.
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(page.out.path)?.asImageBitmap() }
    }
    Image(
        bitmap = full ?: page.thumb, contentDescription = stringResource(R.string.page_n, i + 1),
        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
    )
}

/** One page chip; the selected page is highlighted. */
@Composable
internal fun PageThumb(page: ScanPage, i: Int, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // The label and the badge number are 1-based, while i is the 0-based list index.
    val desc = stringResource(R.string.page_n, i + 1)
    Box(
        Modifier
            .size(56.dp, 72.dp)
            .clip(shape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                shape,
            )
            .clickable(onClick = onClick)
            // A Box thumb is not a Button, so name it for TalkBack explicitly.
            .semantics { contentDescription = desc },
    ) {
        Image(page.thumb, null, Modifier.fillMaxSize().padding(2.dp), contentScale = ContentScale.Fit)
        // The page number badge sits in the bottom-right corner and takes the accent color when
        // the page is selected.
        Text((i + 1).toString(), Modifier.align(Alignment.BottomEnd)
            .background(if (selected) Uca.Accent else Color.Black.copy(alpha = 0.6f), RoundedCornerShape(topStart = 6.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
            color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

private fun save(
    vm: ScanViewModel, busy: Busy, ctx: Context,
    quality: MutableIntState, paper: MutableState<String>, toast: (String) -> Unit,
    onOpenPdf: (Uri) -> Unit, uri: Uri,
) {
    // Snapshot the inputs before the save runs so later changes in the UI don't affect it.
    val pages = vm.pages.toList()
    // Quality and paper are also read once here, so moving the slider or changing the size during
    // the save has no effect on it.
    val q = quality.intValue; val original = paper.value == "original"
    // Any failure inside the task is shown as a toast with the error's user message.
    busy.run(ctx.getString(R.string.scan_saving), { e ->
        toast(ctx.getString(R.string.err_generic, e.userMessage()))
    }) {
        // The PDF is written to a temp file first and copied to the chosen document only once
        // writing has succeeded.
        val out = Saf.tempFile(ctx, "pdf")
        var written = false
        try {
            // "Original" fits each page to its image with no margin; otherwise A4 with a small margin.
            ImagePdfWriter.write(
                out, pages.size,
                if (original) Paper.FIT else Paper.A4,
                PageOrientation.AUTO,
                if (original) 0.0 else Margin.SMALL.pt,
                pageExporter(vm, pages, q),
                { done, total -> step(done, total) },
            )
            // written turns true only after the copy to the chosen document succeeds, so the
            // finally block can tell success from failure.
            Saf.writeTo(ctx, out, uri)
            written = true
            // The finished PDF is opened on the main dispatcher because onOpenPdf is UI code.
            withContext(Dispatchers.Main) { onOpenPdf(uri) }
        } finally {
            // The temp file is deleted on both success and failure; an error while removing the
            // target document is caught by runCatching so it does not hide the original failure.
            out.delete()
            // Don't leave a broken document behind when writing it failed.
            if (!written) runCatching { DocumentsContract.deleteDocument(ctx.contentResolver, uri) }
        }
    }
}
