package de.zenvozo.pdf.tools.images

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.ui.userMessage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * State of the PDF -> images screen: loads a PDF, holds page sizes and selected pages.
 */
class PdfToImagesViewModel : ViewModel() {

    private var file: File? = null
    var loadedUri: Uri? = null
        private set

    private var pfd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null

    var state: PdfLoad by mutableStateOf(PdfLoad.Idle)
        private set

    /** Output name without extension (e.g. `vacation.pdf` -> `vacation`). */
    var name = "document"
        private set

    /** Page sizes in PostScript points (1/72 inch). */
    var pageSizes: List<Pair<Double, Double>> = emptyList()
        private set

    /** The selected page numbers (0-based); empty = none. */
    var selection by mutableStateOf(setOf<Int>())

    val pageCount get() = pageSizes.size

    // PdfRenderer allows only one page being open at a time -> serialize access.
    private val renderMutex = Mutex()
    /**
     * Holds up to 80 thumbnails, counted per entry, keyed by page index.
     */
    private val thumbs = LruCache<Int, Bitmap>(80)

    fun load(uri: Uri) {
        // A second load while one is running is ignored.
        if (state == PdfLoad.Loading) return
        state = PdfLoad.Loading
        loadedUri = uri
        viewModelScope.launch {
            val app = PdfApp.instance
            val result = withContext(Dispatchers.IO) {
                renderMutex.withLock {
                    // Runs under the mutex so a render in flight never sees the old renderer being
                    // closed; the previous document, its cache copy and its thumbnails are dropped
                    // before the new one opens.
                    closeLocked()
                    try {
                        val local = Saf.copyToCache(app, uri)
                        file = local
                        // Raw name without extension.
                        name = Saf.displayName(app, uri).substringBeforeLast('.')
                            .ifBlank { "document" }
                        val fd = ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY)
                            .also { pfd = it }
                        val r = PdfRenderer(fd).also { renderer = it }
                        pageSizes = buildList(r.pageCount) {
                            for (i in 0 until r.pageCount) {
                                // Each page is closed before the next opens, since only one page
                                // may be open at a time.
                                r.openPage(i).use { add(it.width.toDouble() to it.height.toDouble()) }
                            }
                        }
                        PdfLoad.Ready
                    } catch (e: SecurityException) {
                        closeLocked()
                        PdfLoad.Locked
                    } catch (e: Throwable) {
                        // Closes whatever was opened before the failure and deletes the cache
                        // copy.
                        closeLocked()
                        PdfLoad.Failed(if (e is IOException) app.getString(R.string.err_open) else e.userMessage())
                    }
                }
            }
            // A fresh document starts with every page selected.
            if (result == PdfLoad.Ready) selection = (0 until pageCount).toSet()
            state = result
        }
    }

    /** Always hold the lock. */
    private fun closeLocked() {
        thumbs.evictAll()
        runCatching { renderer?.close() }
        runCatching { pfd?.close() }
        renderer = null
        pfd = null
        file?.delete()
        file = null
        pageSizes = emptyList()
    }

    /**
     * Renders a [widthPx] wide thumbnail for the page, cached; `null` if the index is out of
     * range or no document is open.
     */
    suspend fun thumbnail(index: Int, widthPx: Int): Bitmap? {
        thumbs[index]?.let { return it }
        // The renderer this thumbnail is drawn from: a reload in between swaps it, and the old
        // page must not enter the cleared cache.
        val source = renderer
        val (w, h) = pageSizes.getOrNull(index) ?: return null
        // Height keeps the page's aspect ratio, then is clamped to 1..3×width so very tall pages
        // stay bounded. Example: A4 at 595×842 pt and widthPx 200 gives 200·842/595 ≈ 283 px.
        val targetH = (widthPx * h / w).roundToInt().coerceIn(1, widthPx * 3)
        val bmp = render(index, widthPx, targetH) ?: return null
        renderMutex.withLock { if (renderer === source) thumbs.put(index, bmp) }
        return bmp
    }

    suspend fun render(index: Int, w: Int, h: Int): Bitmap? = withContext(Dispatchers.IO) {
        renderMutex.withLock {
            // Null when no document is open.
            val r = renderer ?: return@withLock null
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.WHITE) // white background for transparent pages
            r.openPage(index).use { it.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
            bmp
        }
    }

    override fun onCleared() {
        // Under the lock, so a page render still running on IO finishes before the renderer is
        // closed; viewModelScope is already cancelled here.
        CoroutineScope(Dispatchers.IO).launch { renderMutex.withLock { closeLocked() } }
    }
}
