package de.zenvozo.pdf.scan

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.ui.userMessage
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the whole scan session: pages plus every transition between the
 *  Camera, Crop and Review modes. */
class ScanViewModel : ViewModel() {
    val pages = mutableStateListOf<ScanPage>()
    var selected by mutableIntStateOf(0)
    var mode: ScanMode by mutableStateOf<ScanMode>(ScanMode.Camera())
    var working by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)

    /** Session-private working directory, deleted on clear. */
    private val dir = File(PdfApp.instance.cacheDir, "scan/${UUID.randomUUID()}").apply {
        mkdirs()
    }
    private var nextId = 1L

    init {
        // Warm up the scanner off the main thread before the first capture.
        viewModelScope.launch(Dispatchers.Default) { CvScan.ready }
    }

    /** Runs one background task at a time; a failure ends up in `message`. */
    private fun job(block: suspend () -> Unit) {
        // A call made while another task runs is dropped without notice, so callers cannot queue
        // work. Both the check and the flag are touched on the main thread.
        if (working) return
        working = true
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope when the view model is cleared is not
                // shown as an error message.
                throw e
            } catch (t: Throwable) {
                message = t.userMessage()
            } finally {
                // Reset even on failure, or every later action would stay blocked.
                working = false
            }
        }
    }

    /** A frame arrived, either as JPEG bytes or as a bitmap (recycled here).
     *  An upright copy is stored, the page is detected and the crop screen
     *  opens. */
    fun onCaptured(
        jpeg: ByteArray?,
        bitmap: Bitmap?,
        rotationDegrees: Int,
        live: List<Pt>?,
        replaceIndex: Int?,
    ) = job {
        val capture = withContext(Dispatchers.Default) {
            val decoded = when {
                jpeg != null -> BitmapIo.decodeBytes(jpeg, MAX_SIDE)
                bitmap != null -> BitmapIo.scaled(bitmap, MAX_SIDE).also { bitmap.recycle() }
                else -> null
            } ?: error(PdfApp.instance.getString(R.string.scan_err_capture))
            // Bake the sensor rotation in at capture time: every stored
            // artifact is display-oriented, so the crop screen's coordinates
            // are already the final geometry (no metadata to carry along).
            val upright = BitmapIo.rotate(decoded, rotationDegrees)
            val raw = File(dir, "c${System.nanoTime()}.jpg")
            BitmapIo.saveJpeg(upright, raw, 95)
            val w = upright.width.toDouble()
            val h = upright.height.toDouble()
            // Live corners are fractions of the frame. For example, (0.5, 0.25) on a 2000×1500
            // image maps to (1000, 375). They are used only when the detector finds nothing and
            // the clamped shape is convex.
            val detected = CvScan.detectInBitmap(upright) ?: live
                ?.map { ScanGeometry.clamp(Pt(it.x * w, it.y * h), w, h) }
                ?.takeIf { ScanGeometry.isConvex(it) }
            val result = Capture(
                raw = raw,
                width = upright.width,
                height = upright.height,
                detected = detected,
                quad = detected ?: ScanGeometry.fullQuad(w, h),
            )
            upright.recycle()
            result
        }
        mode = ScanMode.Crop(capture, replaceIndex = replaceIndex)
    }

    /** Backing out of the crop screen. The just-taken frame is deleted
     *  unless it belongs to an already-committed page (the edit-crop case),
     *  whose `capture.raw` is a shared file that must be left alone. */
    fun cancelCrop(m: ScanMode.Crop) {
        if (m.editIndex == null) m.capture.raw.delete()
        mode = when {
            m.editIndex != null -> ScanMode.Review
            pages.isEmpty() && m.replaceIndex == null -> ScanMode.Camera()
            else -> ScanMode.Camera(replaceIndex = m.replaceIndex)
        }
    }

    /** The crop is committed: warp the stored capture, filter, orient and
     *  render. Replacing an existing page keeps it in its slot under its id. */
    fun applyCrop(m: ScanMode.Crop, quad: List<Pt>) = job {
        val ordered = ScanGeometry.order(quad)
        val editIndex = m.editIndex ?: m.replaceIndex
        val old = editIndex?.let { pages.getOrNull(it) }
        val filter = old?.filter ?: ScanFilter.valid(Prefs.scanFilter)
        // Only an edit of the same frame keeps the page's rotation. A retake is a new frame, so it
        // starts upright.
        val rotation = if (m.editIndex != null && old != null) old.rotation else 0
        val capture = m.capture.copy(quad = ordered)
        // A new id is drawn only for an added page, so replaced pages keep their identity.
        val id = old?.id ?: nextId++
        val page = withContext(Dispatchers.Default) {
            val full = BitmapIo.decodeFile(capture.raw, MAX_SIDE)
                ?: error(PdfApp.instance.getString(R.string.scan_err_capture))
            // The quad is in the capture's pixels, but `full` is capped to
            // `MAX_SIDE` on its longest side. Map each corner into the
            // decoded bitmap before warping.
            val scale = full.width.toDouble() / capture.width
            val fullQuad = ordered.map { it * scale }
            val warped = try {
                CvScan.warp(full, fullQuad, MAX_SIDE)
            } finally {
                full.recycle()
            }
            val warpedFile = File(dir, "p$id-${System.nanoTime()}-w.jpg")
            BitmapIo.saveJpeg(warped, warpedFile, 92)
            render(id, capture, warped, warpedFile, filter, rotation, (old?.version ?: 0) + 1)
        }
        // A retake frees the old page's frame. The check skips this when the old page and the new
        // capture share one file.
        if (old != null && m.replaceIndex != null && old.capture.raw != capture.raw) {
            old.capture.raw.delete()
        }
        // The old files are removed only after the new ones exist, and new names carry a fresh
        // timestamp, so nothing just written is deleted.
        old?.let { it.warped.delete(); it.out.delete() }
        // If the slot no longer exists, the page is appended instead.
        if (editIndex != null && pages.indices.contains(editIndex)) {
            // Assigning the same slot keeps the page in its position.
            pages[editIndex] = page
            selected = editIndex
        } else {
            pages.add(page)
            selected = pages.lastIndex
        }
        mode = ScanMode.Review
    }

    /** Filter + rotate the perspective-corrected pixels and embed a small
     *  preview. Consumes (and recycles) `warped`. */
    private fun render(
        id: Long,
        capture: Capture,
        warped: Bitmap,
        warpedFile: File,
        filter: String,
        rotation: Int,
        version: Int,
    ): ScanPage {
        val filtered = try {
            CvScan.filter(warped, filter)
        } finally {
            warped.recycle()
        }
        val oriented = BitmapIo.rotate(filtered, rotation)
        try {
            // A unique name keeps the file the current page still points to intact until the
            // caller deletes it.
            val out = File(dir, "p$id-${System.nanoTime()}-o.jpg")
            BitmapIo.saveJpeg(oriented, out, 92)
            val thumb = BitmapIo.scaled(oriented, THUMB_SIDE)
            return ScanPage(
                id = id,
                capture = capture,
                warped = warpedFile,
                out = out,
                filter = filter,
                rotation = rotation,
                width = oriented.width,
                height = oriented.height,
                version = version,
                thumb = thumb.asImageBitmap(),
            )
        } finally {
            oriented.recycle()
        }
    }

    /** Re-run filter + rotation from the retained warp. Never from the
     *  previous output, so repeated filter changes cannot degrade it. */
    private suspend fun rerender(p: ScanPage, filter: String, rotation: Int): ScanPage {
        return withContext(Dispatchers.Default) {
            val warped = BitmapIo.decodeFile(p.warped, MAX_SIDE)
                ?: error(PdfApp.instance.getString(R.string.scan_err_capture))
            val page = render(p.id, p.capture, warped, p.warped, filter, rotation, p.version + 1)
            // The previous output is deleted only after the new render succeeded.
            p.out.delete()
            page
        }
    }

    fun setFilter(index: Int, filter: String) {
        val p = pages.getOrNull(index) ?: return
        // The latest choice becomes the default for new pages, even when
        // this page already shows that filter.
        Prefs.scanFilter = filter
        if (p.filter == filter) return
        job {
            val page = rerender(p, filter, p.rotation)
            // The result is stored only if the slot still holds the same page, matched by id.
            if (index in pages.indices && pages[index].id == p.id) pages[index] = page
        }
    }

    /** Makes the filter the default for new pages and applies it to every
     *  page. */
    fun setFilterAll(filter: String) {
        Prefs.scanFilter = filter
        job {
            // Pages are redone one after another. A failure stops the loop, and pages already done
            // keep the new filter.
            for (i in pages.indices) {
                val p = pages[i]
                if (p.filter == filter) continue
                val page = rerender(p, filter, p.rotation)
                if (i in pages.indices && pages[i].id == p.id) pages[i] = page
            }
        }
    }

    fun rotate(index: Int) {
        val p = pages.getOrNull(index) ?: return
        job {
            val page = withContext(Dispatchers.Default) {
                // Rotate the filtered output, so the filter is not redone.
                val src = BitmapIo.decodeFile(p.out, MAX_SIDE)
                    ?: error(PdfApp.instance.getString(R.string.scan_err_capture))
                // Rotating the stored output loses no quality to refiltering, but the output is
                // re-encoded each turn.
                val rotated = BitmapIo.rotate(src, 90)
                try {
                    val out = File(dir, "p${p.id}-${System.nanoTime()}-o.jpg")
                    BitmapIo.saveJpeg(rotated, out, 92)
                    val thumb = BitmapIo.scaled(rotated, THUMB_SIDE)
                    p.copy(
                        out = out,
                        rotation = (p.rotation + 90) % 360,
                        width = rotated.width,
                        height = rotated.height,
                        version = p.version + 1,
                        thumb = thumb.asImageBitmap(),
                    )
                } finally {
                    rotated.recycle()
                }
            }
            p.out.delete()
            if (index in pages.indices && pages[index].id == p.id) pages[index] = page
        }
    }

    fun move(index: Int, by: Int) {
        val to = index + by
        if (working || index !in pages.indices || to !in pages.indices) return
        val p = pages.removeAt(index)
        pages.add(to, p)
        selected = to
    }

    fun delete(index: Int) {
        // This is refused while a task runs, so a running render cannot target a removed page.
        if (working || index !in pages.indices) return
        val p = pages.removeAt(index)
        // The page's frame, warp and output all belong to it alone here, so all three go.
        p.capture.raw.delete()
        p.warped.delete()
        p.out.delete()
        // With no pages left, lastIndex is -1, and the result clamps to 0.
        selected = selected.coerceAtMost(pages.lastIndex).coerceAtLeast(0)
        if (pages.isEmpty()) mode = ScanMode.Camera()
    }

    fun editCrop(index: Int) {
        val p = pages.getOrNull(index) ?: return
        if (working) return
        // The crop opens on the committed page's own capture file, which cancelCrop must then not
        // delete.
        mode = ScanMode.Crop(p.capture, editIndex = index)
    }

    /** An export-quality JPEG of one page, for the PDF builder. */
    fun exportPage(p: ScanPage, quality: Int): JpegPage {
        // This decodes on the calling thread, so callers should invoke it off the main thread.
        val bitmap = BitmapIo.decodeFile(p.out, MAX_SIDE)
            ?: error(PdfApp.instance.getString(R.string.scan_err_capture))
        try {
            return JpegPage(
                BitmapIo.jpegBytes(bitmap, quality),
                bitmap.width,
                bitmap.height,
            )
        } finally {
            bitmap.recycle()
        }
    }

    override fun onCleared() {
        // Drop the session's intermediate files.
        dir.deleteRecursively()
    }

    companion object {
        /** Longest side kept through decode and warp. */
        const val MAX_SIDE = 2500

        /** Longest side of the page thumbnails. */
        const val THUMB_SIDE = 240
    }
}
