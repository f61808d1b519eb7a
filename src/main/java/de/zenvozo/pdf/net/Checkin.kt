package de.zenvozo.pdf.net

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import de.zenvozo.pdf.BuildConfig
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.core.Prefs
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the latest cloud values: the update prompt, the server-driven
 * banner, the unread count and the linked page URLs. Starts once at
 * launch and re-checks when the network comes back (or on a later
 * start() once the last success is old enough); keeps the cached copy
 * offline and reports reachability so the UI can show "Offline".
 *
 * Concurrent `start()`/`refresh()` calls never launch duplicate checks.
 */
object Checkin {
    private val _update = MutableStateFlow<UpdateInfo?>(null)
    val update: StateFlow<UpdateInfo?> = _update

    private val _banner = MutableStateFlow<ServerBannerInfo?>(null)
    val banner: StateFlow<ServerBannerInfo?> = _banner

    /** Unread count reported by the server, never negative. */
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread

    private val _links = MutableStateFlow(Links.defaults())
    val links: StateFlow<Links> = _links

    /** null before the first check, false when the server could not be reached. */
    private val _reachable = MutableStateFlow<Boolean?>(null)
    val reachable: StateFlow<Boolean?> = _reachable

    /**
     * The store this install came from, decided once from the installer
     * package. On "play" updates point to Play; otherwise to the update URL.
     */
    @Volatile
    var store: String = "site"
        private set

    val account: StateFlow<Account?> get() = AccountStore.account

    private val started = AtomicBoolean(false)
    private val lock = Any()
    private var inFlight: Deferred<Boolean>? = null
    @Volatile private var lastOkAt = 0L

    fun start(app: PdfApp) {
        if (!started.compareAndSet(false, true)) {
            // Already started: re-check only if the last success is old.
            if (System.currentTimeMillis() - lastOkAt > REOPEN_MS) refresh()
            return
        }
        store = detectStore(app)
        app.appScope.launch(Dispatchers.IO) {
            AccountStore.load()
            CompanyStore.loadCache()
            loadLinks()
            checkinNow()
        }
        // Re-check whenever the network comes back, debounced against flapping.
        app.appScope.launch {
            PdfApp.networkBack.debounce(1500).collect { checkinNow() }
        }
    }

    /** Re-check fire-and-forget (keeps the cached values on failure). */
    fun refresh() {
        PdfApp.instance.appScope.launch { checkinNow() }
    }

    /**
     * One check that callers may await. A call while a check is in flight
     * joins it instead of stacking duplicates; once it finishes, the next
     * call checks fresh.
     */
    suspend fun checkinNow(): Boolean {
        // The check and the assignment of inFlight share the lock, so two concurrent callers
        // cannot both see no active check and launch two. A finished Deferred fails isActive and
        // is replaced, so its stale result is never returned.
        val d = synchronized(lock) {
            inFlight?.takeIf { it.isActive } ?: PdfApp.instance.appScope.async(Dispatchers.IO) {
                try {
                    doCheckin()
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    false
                }
            }.also { inFlight = it }
        }
        return d.await()
    }

    /** Sets the unread count locally, clamped at zero. */
    internal fun setUnread(n: Int) { _unread.value = n.coerceAtLeast(0) }

    /** Drops the cached cloud state. */
    internal fun resetState() {
        _update.value = null
        _banner.value = null
        _unread.value = 0
        _links.value = Links.defaults()
        // Zero makes the next repeated start() re-check at once.
        lastOkAt = 0L
    }

    /** The update target for the current store (Play vs. site APK). */
    fun updateUrl(info: UpdateInfo): String =
        if (store == "play") "market://details?id=${PdfApp.instance.packageName}"
        else absolute(info.url.ifBlank { _links.value.site })

    /** Relative server paths → absolute, resolved against [Api.origin]. */
    fun absolute(url: String): String =
        if (url.startsWith("/")) Api.origin + url else url

    private suspend fun doCheckin(): Boolean {
        val app = PdfApp.instance
        // Pending deletion and sign-out go out first, so the account in this check-in's answer
        // already reflects them. An offline flush aborts the whole check and keeps both pending.
        if (!flushPending()) {
            _reachable.value = false
            return false
        }

        val body = JSONObject()
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("deviceClass", deviceClass(app))
            .put("locale", locale())
            .put("store", store)

        val r = try {
            Api.post("/checkin", body, false).json()
        } catch (e: ApiError) {
            // Any ApiError other than Offline means the server answered, so it counts as reachable
            // even though the check failed.
            _reachable.value = e !is ApiError.Offline
            return false
        }

        _reachable.value = true
        // Set only here, after a successful response. start() compares against it to decide
        // whether to re-check.
        lastOkAt = System.currentTimeMillis()
        _unread.value = r.countOrFlag("unread").coerceAtLeast(0)

        _update.value = r.obj("update")?.let {
            UpdateInfo(it.str("version"), it.optInt("versionCode", 0), it.str("url"), it.str("notes"))
        }?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }

        _banner.value = r.obj("banner")?.let {
            ServerBannerInfo(it.str("title"), it.str("body"), it.str("url"))
        }?.takeIf { it.title.isNotBlank() || it.body.isNotBlank() }

        r.obj("links")?.let {
            // cache the raw payload, then apply it
            // (shipped defaults fill only gaps)
            Prefs.putString(KEY_LINKS, it.toString())
            _links.value = parseLinks(it)
        }

        // Synced on every check-in; absent or email-less means signed out.
        // Pending sign-outs and deletions were flushed before this.
        val account = r.obj("account")?.let {
            Account(it.str("email"), it.str("name"))
        }?.takeIf { it.email.isNotBlank() }
        AccountStore.set(account)

        // Hand the company payload to CompanyStore; failures are ignored.
        val companyJson = r.obj("company")
        // Captured before launching, so the background handoff uses this check's values.
        val hasAccount = account != null
        app.appScope.launch(Dispatchers.IO) {
            try {
                CompanyStore.onCheckin(companyJson, hasAccount)
            } catch (_: Exception) {}
        }
        return true
    }

    /**
     * Delivers a deferred deletion and sign-out before the check-in itself.
     * Returns false when offline.
     */
    private suspend fun flushPending(): Boolean {
        // Only the stored string "true" requests deletion of the account. Any other value sends
        // false.
        Prefs.getString(KEY_PENDING_DELETE)?.let { mode ->
            try {
                Api.post("/delete", JSONObject().put("account", mode == "true"), false)
            } catch (e: ApiError.Offline) {
                return false
            } catch (_: ApiError) {
                // any other server answer also settles it
            }
            // Reached for any answer except Offline, so a server error also clears the pending
            // request and resets the install id.
            Prefs.remove(KEY_PENDING_DELETE)
            Prefs.resetInstallId()
        }
        if (Prefs.getBool(KEY_PENDING_SIGNOUT)) {
            try {
                Api.post("/account/signout", retryUnknown = false)
            } catch (e: ApiError.Offline) {
                return false
            } catch (_: ApiError) {
            }
            Prefs.remove(KEY_PENDING_SIGNOUT)
        }
        return true
    }

    private fun loadLinks() {
        val raw = Prefs.getString(KEY_LINKS) ?: return
        // A corrupt cached payload is ignored and the shipped defaults stay.
        runCatching { _links.value = parseLinks(JSONObject(raw)) }
    }

    private fun parseLinks(l: JSONObject): Links {
        val d = Links.defaults()
        return Links(
            site = absolute(l.str("site").ifBlank { d.site }),
            privacy = absolute(l.str("privacy").ifBlank { d.privacy }),
            deleteData = absolute(l.str("deleteData").ifBlank { d.deleteData }),
            legal = absolute(l.str("legal").ifBlank { d.legal }),
            play = absolute(l.str("play").ifBlank { d.play }),
        )
    }

    private fun locale(): String {
        val appLocales = AppCompatDelegate.getApplicationLocales()
        // A per-app locale chosen in the app wins over the system default.
        val tag = if (appLocales.size() > 0) appLocales[0] else null
        return (tag ?: Locale.getDefault()).toLanguageTag()
    }

    /** chromebook / tablet / phone — a class, never a model. */
    fun deviceClass(ctx: Context): String {
        val chromebook = runCatching {
            ctx.packageManager.hasSystemFeature("org.chromium.arc.device_management")
        }.getOrDefault(false)
        return when {
            chromebook -> "chromebook"
            // A smallest width of 600 dp counts as a tablet, and 599 dp as a phone.
            ctx.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
            else -> "phone"
        }
    }

    /**
     * "play" when the installer is Google Play, "site" for everything else.
     */
    private fun detectStore(ctx: Context): String {
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getInstallerPackageName(ctx.packageName)
            }
        }.getOrNull()
        // A null installer, from sideloading or a failed lookup, yields "site".
        return if (installer == "com.android.vending") "play" else "site"
    }

    const val KEY_BANNER_DISMISSED = "net.bannerDismissed"
    const val KEY_UPDATE_DISMISSED = "net.updateDismissed"
    const val KEY_PENDING_DELETE = "net.pendingDelete"
    const val KEY_PENDING_SIGNOUT = "net.pendingSignout"
    const val KEY_LINKS = "net.links"

    /** Minimum age of the last successful check before a repeated start() re-checks. */
    private const val REOPEN_MS = 5 * 60_000L
}
