package de.zenvozo.pdf.settings

import android.content.Context
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.net.AccountStore
import de.zenvozo.pdf.net.Api
import de.zenvozo.pdf.net.Checkin
import de.zenvozo.pdf.ui.Uca
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * The destructive half of Settings: asks the server to delete the account,
 * then wipes every local store, file and preference.
 *
 * On a failed server delete (offline) we still wipe locally.
 */
object DataWipe {

    /** Returns true if the server said yes, false if it was unreachable and we
     *  deleted anyway (the caller reports that to the user).
     *
     *  If the server delete fails, the install id and a pending-delete marker
     *  are written back after the local wipe. The network call runs on IO. */
    suspend fun deleteEverything(ctx: Context): Boolean {
        val app = ctx.applicationContext
        return withContext(Dispatchers.IO) {
            // Read before the wipe so the pending-delete marker still names the account after
            // AccountStore.clearMemory.
            val signedIn = AccountStore.signedIn
            val serverDeleted = try {
                Api.post("/delete", JSONObject().put("account", signedIn))
                true
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than counted as offline, so a cancelled call
                // skips the local wipe entirely.
                throw e
            } catch (e: Throwable) { false }
            // Read before wipeLocal because Prefs.clearAll erases it. It is null when the server
            // confirmed the delete, so nothing is written back.
            val id = if (serverDeleted) null else Prefs.getInstallId()
            wipeLocal(app)
            if (id != null) {
                // keep the identity and remember that the server delete is still pending
                Prefs.putString("installId", id)
                Prefs.putString(Checkin.KEY_PENDING_DELETE, signedIn.toString())
            }
            serverDeleted
        }.also {
            // restore the theme from the cleared prefs and drop the app locales on Main
            withContext(Dispatchers.Main) {
                Uca.themeMode.value = Prefs.theme
                androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                    androidx.core.os.LocaleListCompat.getEmptyLocaleList())
            }
        }
    }

    /** The local wipe. */
    private fun wipeLocal(ctx: Context) {
        CompanyStore.wipe()
        CompanyStore.clearNotice()
        runCatching { de.zenvozo.pdf.core.Recents.clear(ctx) }
        // release every persisted SAF URI permission
        runCatching {
            ctx.contentResolver.persistedUriPermissions.forEach {
                de.zenvozo.pdf.core.Saf.release(ctx, it.uri)
            }
        }
        de.zenvozo.pdf.share.ShareStore.clearLocal(ctx)
        listOf("signatures", "stamps", "company").forEach {
            runCatching { File(ctx.filesDir, it).deleteRecursively() }
        }
        // then everything else under filesDir and cacheDir
        ctx.filesDir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        ctx.cacheDir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        de.zenvozo.pdf.seal.IntegritySeal.deleteKey()
        Prefs.clearAll()
        AccountStore.clearMemory()
        Checkin.resetState()
    }
}
