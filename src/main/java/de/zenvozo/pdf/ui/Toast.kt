package de.zenvozo.pdf.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.R

/** Shows a short toast; callable from any thread (it is posted to the main thread). */
fun Context.toast(msg: String) {
    val app = applicationContext
    Handler(Looper.getMainLooper()).post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
}

/** A toast function bound to the current context, safe to call off the main thread. */
@Composable
fun rememberToast(): (String) -> Unit {
    val ctx = LocalContext.current
    return remember(ctx) { { msg: String -> ctx.toast(msg) } }
}

/** Short user-facing text for a failure; used alone or as the argument of err_generic. */
fun Throwable.userMessage(): String {
    val app = PdfApp.instance
    return when (this) {
        is OutOfMemoryError -> app.getString(R.string.err_memory)
        else -> localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
    }
}
