package de.zenvozo.pdf.sign

import android.graphics.Bitmap
import android.graphics.Color

/** The user's own saved signatures and image stamps. */
object SignatureStore {
    val signatures = ImageVault("signatures")
    val stamps = ImageVault("stamps")

    /**
     * Turns a photographed or scanned paper background transparent: pixels whose darkest channel
     * is at least 225 become fully transparent, those between 170 and 225 fade out, so the ink's
     * anti-aliased edge stays smooth. Returns a new ARGB bitmap.
     */
    fun removeWhite(src: Bitmap): Bitmap {
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.copy(Bitmap.Config.ARGB_8888, false).getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            val m = minOf(Color.red(c), Color.green(c), Color.blue(c))
            val keep = when {
                m >= 225 -> 0f
                m <= 170 -> 1f
                else -> (225 - m) / 55f
            }
            px[i] = (((Color.alpha(c) * keep).toInt()) shl 24) or (c and 0x00FFFFFF)
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }
}
