/*
 * Copies a produced file to the user-picked document, then reports where it went.
 */
package de.zenvozo.pdf.pages

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.ui.Busy
import java.io.File

internal suspend fun saveExtractInto(busy: Busy, ctx: Context, out: File, uri: Uri, toast: (String) -> Unit) {
        Saf.writeTo(ctx, out, uri)
        // The toast names the target by its display name, read from uri.
        toast(ctx.getString(R.string.saved_to, Saf.displayName(ctx, uri)))
}
