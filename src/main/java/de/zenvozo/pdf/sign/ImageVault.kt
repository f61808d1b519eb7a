package de.zenvozo.pdf.sign

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.edit.newId
import java.io.File

/**
 * Saved images (signatures or image stamps) kept as PNG files in the app's files dir under
 * [dirName], so they are offered again in later sessions. PNG keeps the transparency that
 * [SignatureStore.removeWhite] produced.
 */
class ImageVault(private val dirName: String) {
    /** One saved image; [id] is its file name without extension. */
    data class Entry(val id: String, val file: File)

    private fun dir(context: Context = PdfApp.instance) = File(context.filesDir, dirName).apply { mkdirs() }

    fun save(context: Context, bmp: Bitmap): Entry {
        val id = newId().toString()
        val f = File(dir(context), "$id.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Entry(id, f)
    }

    /** Newest first: ids come from [newId], which only grows. */
    fun list(): List<Entry> =
        (dir().listFiles { f -> f.name.endsWith(".png") } ?: emptyArray())
            .map { Entry(it.nameWithoutExtension, it) }
            .sortedByDescending { it.id.toLongOrNull() ?: 0L }

    /** Decodes the entry scaled down by powers of two until its longer side fits [maxSide]. */
    fun loadBitmap(entry: Entry, context: Context, maxSide: Int): Bitmap? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(entry.file.path, opts)
        var sample = 1
        while (maxOf(opts.outWidth, opts.outHeight) / sample > maxSide * 2) sample *= 2
        BitmapFactory.decodeFile(entry.file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    fun delete(id: String) {
        File(dir(), "$id.png").delete()
    }
}
