package de.zenvozo.pdf.net

import de.zenvozo.pdf.stubs.VendorServer
import kotlinx.coroutines.runBlocking

/** The vendor stand-in shared by the net and share tests; reading [server] points the app at it. */
object StandIn {
    private val srv by lazy { VendorServer.start() }
    val server: VendorServer get() = srv.also { System.setProperty(Api.SERVER_PROPERTY, it.origin) }

    /** A check-in against the stand-in; the second try covers one still running from the app's start. */
    fun checkin(): Boolean = runBlocking { Checkin.checkinNow() || Checkin.checkinNow() }
}
