package de.zenvozo.pdf.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** Bitmap decoding, scaling, rotation and JPEG encoding shared by the scanner and images to PDF. */
object BitmapIo {
    /** Decodes JPEG bytes bounded to [maxSide]; no EXIF rotation, since captures carry their rotation separately. */
    fun decodeBytes(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply { inSampleSize = ScanGeometry.sampleSize(bounds.outWidth, bounds.outHeight, maxSide) }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        if (max(bmp.width, bmp.height) <= maxSide) return bmp
        return scaled(bmp, maxSide).also { bmp.recycle() }
    }

    /**
     * A new bitmap whose long side is at most [maxLong]. Always a separate copy, even when no
     * scaling is needed, because callers recycle the source right after.
     */
    fun scaled(b: Bitmap, maxLong: Int): Bitmap {
        val long = max(b.width, b.height)
        if (long <= maxLong) return b.copy(Bitmap.Config.ARGB_8888, false)
        val f = maxLong.toDouble() / long
        return Bitmap.createScaledBitmap(b, max(1, (b.width * f).roundToInt()), max(1, (b.height * f).roundToInt()), true)
    }

    /** Turns [b] by [degrees] (90° steps); a new bitmap recycles [b], 0° returns [b] itself. */
    fun rotate(b: Bitmap, degrees: Int): Bitmap {
        if (((degrees % 360) + 360) % 360 == 0) return b
        val out = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        if (out !== b) b.recycle()
        return out
    }

    fun saveJpeg(b: Bitmap, file: File, quality: Int) {
        file.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /** Our own files carry no EXIF, so the shared bounded decoder fits as it is. */
    fun decodeFile(file: File, maxSide: Int): Bitmap? = PdfOps.decodeBounded(file, maxSide)

    fun jpegBytes(b: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    /**
     * Decodes a picked image with its EXIF orientation applied. The provider stream is copied to
     * a cache file first because the bounded decoder reads bounds, pixels and EXIF separately.
     */
    fun decodeUri(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        val local = Saf.copyToCache(context, uri, "img")
        try {
            return PdfOps.decodeBounded(local, maxSide)
        } finally {
            local.delete()
        }
    }

    /** Flattens transparency onto white (JPEG has no alpha); consumes [b] when it makes a copy. */
    fun onWhite(b: Bitmap): Bitmap {
        if (!b.hasAlpha()) return b
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        out.eraseColor(Color.WHITE)
        Canvas(out).drawBitmap(b, 0f, 0f, null)
        b.recycle()
        return out
    }
}
