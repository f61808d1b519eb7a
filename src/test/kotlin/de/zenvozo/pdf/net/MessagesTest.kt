/*
 * Runs the messages screen against the StandIn server in three tests. A broadcast appears and is
 * marked read when opened. A problem report becomes a thread that receives a support reply. When
 * no server answers, the offline text shows. Every test checks in first so the install is known to
 * the server, then hosts MessagesRoute alone in a NavHost. The server side is driven directly,
 * while the UI is watched by waiting for texts.
 */
package de.zenvozo.pdf.net

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.zenvozo.pdf.MessagesRoute
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.ui.UcaTheme
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MessagesTest {
    @get:Rule val rule = composeRule<ComponentActivity>()
    /**
     * Reading StandIn.server also sets Api.SERVER_PROPERTY to its origin, so this field points the
     * app at it.
     */
    private val server = StandIn.server
    private fun s(id: Int) = rule.activity.getString(id)
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Before fun open() {
        // The server is touched first so its address is set before the check-in runs.
        StandIn.server
        assertTrue(StandIn.checkin())
    }

    private fun showMessages() = rule.setContent {
        UcaTheme {
            val nav = rememberNavController()
            NavHost(nav, "messages") { composable("messages") { MessagesRoute(nav)(this, it) } }
        }
    }

    @Test fun broadcastShowsAndIsMarkedReadWhenOpened() {
        server.broadcast("Version 2 is out", "Faster rendering and a new scanner.", "Read more", "/news")
        showMessages()
        waitFor("Version 2 is out")
        rule.onNodeWithText("Read more").assertExists()
        saveScreen(rule.activity.window.decorView, "messages.png")
        rule.onNodeWithText("Version 2 is out").performClick()
        // Polls the server through InboxApi rather than the UI: the test passes once the opened
        // message comes back marked read.
        rule.waitUntil(10_000) {
            runBlocking { InboxApi.load() }.messages.first { it.title == "Version 2 is out" }.read
        }
    }

    @Test fun reportBecomesThreadAndSupportReplyShows() {
        showMessages()
        waitFor(s(R.string.msg_report))
        rule.onNodeWithText(s(R.string.msg_report)).performClick()
        rule.onNode(hasText(s(R.string.msg_field_title)) and hasSetTextAction()).performTextInput("Crash on save")
        rule.onNode(hasText(s(R.string.msg_field_body)) and hasSetTextAction()).performTextInput("It crashes when I save.")
        // The send button can lie below the visible part of the form, so it is scrolled to before
        // the click.
        rule.onNodeWithText(s(R.string.msg_send)).performScrollTo().performClick()
        waitFor(s(R.string.msg_reply))
        rule.onNodeWithText("It crashes when I save.").assertExists()
        // The support reply is added directly on the server, and the wait below expects it to
        // appear after the user's own reply is sent.
        server.supportReply(server.threadIds().last(), "Fixed in the next version.")
        rule.onNode(hasText(s(R.string.msg_reply)) and hasSetTextAction()).performTextInput("Thanks!")
        rule.onNodeWithContentDescription(s(R.string.msg_send)).performClick()
        waitFor("Fixed in the next version.")
        rule.onNodeWithText("Thanks!").assertExists()
        saveScreen(rule.activity.window.decorView, "messages-thread.png")
    }

    @Test fun offlineShowsOfflineText() {
        // The check-in begun at the app's start (and what it hands on) ends before the server goes
        // away; then only the network watch runs in the app's scope.
        val app = PdfApp.instance.appScope.coroutineContext.job
        // More than one child job means some earlier work is still running and could still reach
        // the server.
        rule.waitUntil(60_000) { app.children.count() <= 1 }
        // The current address is kept and restored in finally, so later tests in the same process
        // reach the StandIn server again.
        val origin = System.getProperty(Api.SERVER_PROPERTY)
        // The test expects nothing to answer at this local port, so the load fails and the offline
        // text appears.
        System.setProperty(Api.SERVER_PROPERTY, "http://127.0.0.1:9")
        try {
            showMessages()
            // The load has ended when its spinner is gone; the offline box stands in its place.
            rule.waitUntil(60_000) {
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
            rule.onNodeWithText(s(R.string.msg_offline)).assertExists()
            saveScreen(rule.activity.window.decorView, "messages-offline.png")
        } finally {
            System.setProperty(Api.SERVER_PROPERTY, origin)
        }
    }
}
