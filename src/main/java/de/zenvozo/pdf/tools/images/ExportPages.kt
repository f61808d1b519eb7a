package de.zenvozo.pdf.tools.images

import android.content.Context
import android.graphics.Bitmap
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.scan.ScanGeometry
import de.zenvozo.pdf.ui.Busy
import java.io.File
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Pixel cap for one exported page (about 64 MB as ARGB), the same limit as page rasterising. */
const val MAX_EXPORT_PIXELS = 16_000_000L

/**
 * Renders each of [pages] at [dpi] (capped at [MAX_EXPORT_PIXELS]) and encodes it as PNG, or
 * JPEG at [quality], into files named `<name>-<page>.<ext>` under the shareable work folder.
 */
suspend fun Busy.exportPages(
    context: Context,
    vm: PdfToImagesViewModel,
    pages: List<Int>,
    png: Boolean,
    dpi: Int,
    quality: Int,
): ArrayList<File> {
    val ext = if (png) "png" else "jpg"
    // A folder of its own per export keeps the readable names from colliding with earlier runs.
    val dir = File(Saf.workDir(context), "img-${UUID.randomUUID()}").apply { mkdirs() }
    val out = ArrayList<File>()
    for ((n, index) in pages.withIndex()) {
        coroutineContext.ensureActive()
        val (w, h) = vm.pageSizes[index]
        val (pw, ph) = ScanGeometry.renderSize(w, h, dpi, MAX_EXPORT_PIXELS)
        val bmp = vm.render(index, pw, ph) ?: error(PdfApp.instance.getString(R.string.err_open))
        try {
            val f = File(dir, "${vm.name}-${index + 1}.$ext")
            f.outputStream().use { bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, quality, it) }
            out += f
        } finally {
            bmp.recycle()
        }
        step(n + 1, pages.size)
    }
    return out
}
