/*
 * Uploads the given bitmap through CompanyStore and shows a success text or the error's netMessage
 * through toast. As in deleteSignatureAction, cancellation is rethrown and onWorking(false) always
 * runs in finally.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import android.graphics.Bitmap

import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.net.netMessage

import java.util.concurrent.CancellationException

internal suspend fun uploadSignatureAction(bitmap: Bitmap, toast: (String) -> Unit, ctx: Context, onWorking: (Boolean) -> Unit) {
    try {
        CompanyStore.uploadSignature(bitmap)
        toast(ctx.getString(R.string.co_sig_uploaded))
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        toast(e.netMessage(ctx))
    } finally {
        onWorking(false)
    }
}
