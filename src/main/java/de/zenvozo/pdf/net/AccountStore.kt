package de.zenvozo.pdf.net

import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Secure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signed-in account state, persisted encrypted in [Prefs].
 *
 * Signing in takes two calls: [requestCode] mails a code, then [verify] exchanges it for an
 * account. [verify] also hands the returned company block to [CompanyStore.onCheckin].
 */
object AccountStore {

    private const val KEY = "net.account"

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account
    val signedIn: Boolean get() = _account.value != null

    @Volatile private var loaded = false

    /** Restore the stored signed-in account; runs only once until [clearMemory]. */
    @Synchronized
    fun load() {
        if (loaded) return
        // Marked loaded before decrypting, so an unreadable or corrupt entry is not retried until
        // clearMemory.
        loaded = true
        val raw = Secure.decryptString(Prefs.getString(KEY)) ?: return
        runCatching {
            val o = JSONObject(raw)
            val a = Account(email = o.str("email"), name = o.str("name"))
            _account.value = if (a.email.isNotBlank()) a else null
        }
    }

    @Synchronized
    internal fun set(a: Account?) {
        // An explicit set counts as loaded, so a later load() cannot overwrite it with the stored
        // copy.
        loaded = true
        // An equal account skips the encrypt-and-write; null always removes the stored entry.
        if (a != null && _account.value == a) return
        _account.value = a
        if (a == null) Prefs.remove(KEY) else runCatching {
            Prefs.putString(KEY, Secure.encryptString(JSONObject().put("email", a.email).put("name", a.name).toString()))
        }
    }

    @Synchronized
    internal fun clearMemory() {
        // Only memory is cleared; the stored entry stays, so the next load() restores it.
        _account.value = null
        loaded = false
    }

    /** Step 1 of sign-in: mail a code to [email]. Returns the code's lifetime in minutes. */
    suspend fun requestCode(email: String): Int = withContext(Dispatchers.IO) {
        val r = Api.post("/account/code", JSONObject().put("email", email.trim()))
        val o = r.json()
        // ok:false carries the user-facing reason, so surface it directly.
        if (!o.optBoolean("ok", true))
            throw ApiError.Http(code = 400, error = o.str("error"))
        o.optInt("minutes", 10)
    }

    /**
     * Step 2: exchange the emailed [code] for an account. Stores it locally and seeds
     * [CompanyStore] from the company block returned alongside the account.
     */
    suspend fun verify(email: String, code: String): Account = withContext(Dispatchers.IO) {
        val r = Api.post("/account/verify", JSONObject().put("email", email.trim()).put("code", code.trim()))
        val o = r.json()
        if (!o.optBoolean("ok", true)) throw ApiError.Http(code = 400, error = o.str("error"))
        val a = o.obj("account") ?: throw ApiError.BadResponse("no account")
        // Falls back to the trimmed email the user entered when the server returns a blank one.
        val account = Account(email = a.str("email").ifBlank { email.trim() }, name = a.str("name"))
        // A fresh sign-in clears any queued sign-out.
        Prefs.remove(Checkin.KEY_PENDING_SIGNOUT)
        set(account)
        // The account is already stored, so an ApiError while seeding the company does not fail
        // sign-in.
        try {
            CompanyStore.onCheckin(o.obj("company"), signedIn = true)
        } catch (_: ApiError) {
        }
        account
    }

    /**
     * Server-side logout (best-effort) + local wipe. A logout that could not be delivered
     * while offline is remembered in `net.pendingSignout`.
     */
    suspend fun signOut() = withContext(Dispatchers.IO) {
        try {
            Api.post("/account/signout")
        } catch (_: ApiError.Offline) {
            // Only an offline failure queues the sign-out; any other ApiError is dropped, and the
            // local wipe runs either way.
            Prefs.putBool(Checkin.KEY_PENDING_SIGNOUT, true)
        } catch (_: ApiError) {
        }
        set(null)
        CompanyStore.wipe()
        CompanyStore.clearNotice()
    }
}
