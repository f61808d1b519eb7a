/*
 * Passes exported files and their MIME type to Saf.shareFiles, titled with the localized share
 * string.
 */
package de.zenvozo.pdf.tools.images

import android.content.Context
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import java.io.File

fun shareExportedFiles(ctx: Context, outFiles: ArrayList<File>, mime: String) {
    Saf.shareFiles(ctx, outFiles, mime, ctx.getString(R.string.share))
}
