/*
 * Loads bundled regular and bold typefaces from assets on the first request for each weight and
 * caches them in volatile fields. A failed load falls back to the platform default typeface, which
 * is then cached too.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Typeface

/** Fonts for stamp/signature rendering — bundled Noto Sans, cached after first load. */
object EditorFonts {
    @Volatile private var regular: Typeface? = null
    @Volatile private var bold: Typeface? = null

    fun get(context: Context, isBold: Boolean): Typeface {
        val cached = if (isBold) bold else regular
        // Concurrent first calls may each load the font; the last write wins.
        if (cached != null) return cached
        val tf = runCatching {
            Typeface.createFromAsset(
                context.assets,
                if (isBold) "fonts/NotoSans-Bold.ttf" else "fonts/NotoSans-Regular.ttf",
            )
        }.getOrDefault(if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        if (isBold) bold = tf else regular = tf
        return tf
    }
}
