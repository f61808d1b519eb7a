/*
 * Runs DataWipe.deleteEverything and toasts one of two strings, depending on whether it returned
 * true.
 */
package de.zenvozo.pdf.settings

import android.content.Context

import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.Busy

/** Wipes everything and reports the result. */
suspend fun wipeAndReport(busy: Busy, ctx: Context, toast: (String) -> Unit) {
    val ok = DataWipe.deleteEverything(ctx)
    // When deleteEverything returns false, the set_deleted_local text is shown instead.
    toast(ctx.getString(if (ok) R.string.set_deleted else R.string.set_deleted_local))
}
