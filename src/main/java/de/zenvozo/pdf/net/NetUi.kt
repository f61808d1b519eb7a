package de.zenvozo.pdf.net

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle

import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.toast
import de.zenvozo.pdf.ui.userMessage

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * UI helpers for the networked screens.
 */

/** User-facing text for a network failure: map the backend's machine `error`
 *  code to a localized message; an HTTP failure without a mapped code uses a
 *  text by status family. Offline gets a dedicated text; an unknown install or
 *  a bad response counts as a server error. */
fun Throwable.netMessage(ctx: Context): String = when (this) {
    is ApiError.Offline -> ctx.getString(R.string.err_offline)
    is ApiError.Http -> when {
        // A mapped machine code wins over the status; an unmapped one falls through to the same
        // status-family texts as below.
        error.isNotBlank() -> serverCodeText(ctx, error)
            ?: if (code == 429) ctx.getString(R.string.net_err_rate)
            else if (code >= 500) ctx.getString(R.string.net_err_server)
            else ctx.getString(R.string.net_err_http, code)
        code == 429 -> ctx.getString(R.string.net_err_rate)
        code >= 500 -> ctx.getString(R.string.net_err_server)
        else -> ctx.getString(R.string.net_err_http, code)
    }
    is ApiError.UnknownInstall, is ApiError.BadResponse -> ctx.getString(R.string.net_err_server)
    else -> userMessage()
}

/** Localized text for a backend machine code (case-insensitive exact match);
 *  null = no mapping (caller falls back). */
fun serverCodeText(ctx: Context, code: String): String? = when (code.lowercase()) {
    "rate limited", "too many requests" -> ctx.getString(R.string.net_err_rate)
    "invalid code", "wrong code", "bad code", "code expired" -> ctx.getString(R.string.co_err_code)
    "invalid email", "bad email" -> ctx.getString(R.string.co_err_email)
    "no company" -> ctx.getString(R.string.co_err_no_company)
    "license ended", "licence ended" -> ctx.getString(R.string.co_err_licence_ended)
    "employee disabled" -> ctx.getString(R.string.co_err_employee_disabled)
    else -> null
}

/**
 * Opens a URL from the backend (relative paths possible) as an ACTION_VIEW
 * intent. Only http(s), market and mailto schemes are allowed; a missing
 * market app falls back to the Play web page, otherwise a toast is shown.
 */
fun openUrl(ctx: Context, url: String) {
    // Resolve relative backend paths before reading the scheme, so the allow-list sees the final
    // scheme.
    val uri = Uri.parse(Checkin.absolute(url.trim()))
    val scheme = uri.scheme?.lowercase()
    if (scheme != "https" && scheme != "http" && scheme != "market" && scheme != "mailto") return // not for us (Intent URIs etc.)
    try {
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        if (scheme == "market")
            // The https fallback cannot reach this branch again, so the retry runs at most once.
            openUrl(ctx, "https://play.google.com/store/apps/details?id=" + ctx.packageName)
        else
            ctx.toast(ctx.getString(R.string.net_no_browser))
    }
}

fun copyToClipboard(ctx: Context, label: String, text: String, sensitive: Boolean = false) {
    val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return
    val clip = ClipData.newPlainText(label, text)
    // The sensitive extra only exists from Android 13; older versions get a plain clip.
    if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    cm.setPrimaryClip(clip)
    // From Android 13 the system shows its own copy confirmation, so toast only below that.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        ctx.toast(ctx.getString(R.string.net_copied))
}

fun shareText(ctx: Context, text: String, subject: String? = null) {
    val i = Intent(Intent.ACTION_SEND)
    i.type = "text/plain"
    i.putExtra(Intent.EXTRA_TEXT, text)
    if (subject != null) i.putExtra(Intent.EXTRA_SUBJECT, subject)
    try {
        // A null subject leaves the chooser with its default title.
        ctx.startActivity(Intent.createChooser(i, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        ctx.toast(ctx.getString(R.string.net_no_app))
    }
}

/** ISO timestamp → local date. Falls back to the date prefix if the format
 *  deviates. */
fun formatDate(iso: String): String = try {
    // Instant.parse needs a zone or offset such as a trailing Z; anything else throws and falls
    // back.
    DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(iso))
} catch (_: Throwable) {
    // Keeps the YYYY-MM-DD head of an ISO value.
    iso.take(10)
}

/** ISO timestamp → local date AND time. */
fun formatDateTime(iso: String): String = try {
    DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(iso))
} catch (_: Throwable) {
    iso.replace('T', ' ').take(16) // graceful degrade: bare "YYYY-MM-DD HH:MM"
}
