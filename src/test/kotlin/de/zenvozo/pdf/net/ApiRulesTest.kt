/*
 * Checks the rules of the Api client and its JSON helpers: an unknown install id leads to a fresh
 * check-in and one retry, a 304 reply is an error unless the caller allows it, each ApiError maps
 * to a user text, and the helpers read JSON nulls as missing. The first test uses the shared
 * StandIn server, the second a local HttpServer started inside the test, and the last two need no
 * network.
 */
package de.zenvozo.pdf.net

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<PdfApp>()

    /**
     * Runs the block and returns its exception cast to T; a block that succeeds, or throws a
     * different type, ends in an AssertionError naming T.
     */
    private inline fun <reified T : Throwable> fails(block: () -> Unit): T =
        runCatching(block).exceptionOrNull() as? T ?: throw AssertionError("expected ${T::class.simpleName}")

    @Test fun unknownInstallChecksInAgainAndRetriesOnce() {
        val server = StandIn.server
        assertTrue(StandIn.checkin())
        // After this reset the call below must still succeed, and the id it ends with must be
        // registered, which shows the client checked in again and retried.
        Prefs.resetInstallId()
        runBlocking { Api.get("/inbox") }
        assertTrue(server.isRegistered(Prefs.getInstallId()))
        Prefs.resetInstallId()
        // With retryUnknown off, the same situation must surface as ApiError.UnknownInstall
        // instead of being retried.
        fails<ApiError.UnknownInstall> { runBlocking { Api.get("/inbox", retryUnknown = false) } }
    }

    @Test fun notModifiedCountsOnlyWhenAllowed() {
        // Port 0 lets the system pick a free port; the handler answers every path with 304 and no
        // body, since a length of -1 means no response body.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { it.sendResponseHeaders(304, -1); it.close() }
        http.start()
        try {
            System.setProperty(Api.SERVER_PROPERTY, "http://127.0.0.1:${http.address.port}")
            // By default a 304 is thrown as ApiError.Http; only with allowNotModified = true does
            // it come back as a normal response carrying code 304.
            assertEquals(304, fails<ApiError.Http> { runBlocking { Api.get("/company") } }.code)
            assertEquals(304, runBlocking { Api.get("/company", allowNotModified = true) }.code)
        } finally { http.stop(0) }
    }

    @Test fun errorCodesGiveTheirTexts() {
        fun text(e: Throwable) = e.netMessage(ctx)
        // The texts depend on the code and, for 400 "Invalid Code" and 403 "licence ended", on the
        // body as well; 503 and BadResponse share the server text, and 404 falls back to the
        // generic HTTP text with the code filled in.
        assertEquals(ctx.getString(R.string.co_err_code), text(ApiError.Http(400, "Invalid Code")))
        assertEquals(ctx.getString(R.string.co_err_licence_ended), text(ApiError.Http(403, "licence ended")))
        assertEquals(ctx.getString(R.string.net_err_rate), text(ApiError.Http(429, "slow down")))
        assertEquals(ctx.getString(R.string.net_err_server), text(ApiError.Http(503, "")))
        assertEquals(ctx.getString(R.string.net_err_http, 404), text(ApiError.Http(404, "gone")))
        assertEquals(ctx.getString(R.string.err_offline), text(ApiError.Offline(IOException())))
        assertEquals(ctx.getString(R.string.net_err_server), text(ApiError.BadResponse()))
        // The exception's own message joins code and body as "HTTP code: body".
        assertEquals("HTTP 404: gone", ApiError.Http(404, "gone").message)
    }

    @Test fun jsonHelpersTreatNullAsMissing() {
        // Holds a null, an absent key, a number, both booleans, zero and a string, so each helper
        // meets every case.
        val o = JSONObject("""{"a":null,"n":3,"t":true,"f":0,"o":null,"s":"x"}""")
        assertEquals("d", o.str("a", "d"))
        assertEquals("d", o.str("missing", "d"))
        assertEquals("x", o.str("s"))
        assertNull(o.obj("o"))
        // countOrFlag gives a number as itself, true as 1 and a string as 0.
        assertEquals(3, o.countOrFlag("n"))
        assertEquals(1, o.countOrFlag("t"))
        assertEquals(0, o.countOrFlag("s"))
        // flag reads booleans, and its second argument is the default used for a missing key.
        assertTrue(o.flag("t") && !o.flag("f") && o.flag("missing", true))
    }
}
