/*
 * Sets up app-wide state once when the process starts: it stores the instance and initializes
 * preferences, theme and the PDF resource loader, then starts the network watch and check-in. A
 * connectivity callback records when connectivity is lost and emits one event on networkBack when
 * a network returns. appScope is a background scope whose SupervisorJob keeps one failed child
 * from cancelling the others.
 */
package de.zenvozo.pdf

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.net.Checkin
import de.zenvozo.pdf.ui.initThemeFromPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class PdfApp : Application() {
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        instance = this
        Prefs.init(this)
        initThemeFromPrefs()
        PDFBoxResourceLoader.init(this)
        watchNetwork()
        // After Prefs.init and the network watch: check-in reads both.
        Checkin.start(this)
    }

    /**
     * Volatile because connectivity callbacks write this flag on another thread.
     */
    @Volatile private var wasOffline = false

    /** Erkennt die Rückkehr der Netzverbindung und meldet sie über networkBack. */
    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // Starting from the current state means an onAvailable for an already active network emits
        // nothing.
        wasOffline = cm.activeNetwork == null
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // Registration failures are swallowed, so networkBack then never emits.
        runCatching {
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (wasOffline) { wasOffline = false; _networkBack.tryEmit(Unit) }
                }
                override fun onLost(network: Network) {
                    val active = cm.activeNetwork
                    // Losing a non-active network while another stays active does not count as
                    // offline.
                    if (active == null || active == network) wasOffline = true
                }
            })
        }
    }

    companion object {
        lateinit var instance: PdfApp
            private set

        /**
         * One buffer slot lets tryEmit succeed while a collector is still busy. Without replay, an
         * event sent when nobody collects is lost.
         */
        private val _networkBack = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val networkBack: SharedFlow<Unit> get() = _networkBack
    }
}
