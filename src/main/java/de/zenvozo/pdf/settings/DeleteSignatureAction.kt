/*
 * Deletes the stored signature through CompanyStore and shows either a success text or the error's
 * netMessage through toast. onWorking(false) runs in finally, on every outcome.
 */
package de.zenvozo.pdf.settings

import android.content.Context

import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.net.netMessage

import java.util.concurrent.CancellationException

internal suspend fun deleteSignatureAction(toast: (String) -> Unit, ctx: Context, onWorking: (Boolean) -> Unit) {
    try {
        CompanyStore.deleteSignature()
        toast(ctx.getString(R.string.co_sig_deleted))
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine stops, instead of being shown as an
        // error toast.
        if (e is CancellationException) throw e
        toast(e.netMessage(ctx))
    } finally {
        onWorking(false)
    }
}
