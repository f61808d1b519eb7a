/*
 * Sets up a banner and an update on the StandIn server, then runs a check-in that registers the
 * install. It then checks that both banners reach the home screen and that the update button opens
 * the download link on that server. Last, dismissing the update banner must hide it, store the
 * update's number and leave the other banner in place.
 */
package de.zenvozo.pdf.net

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.R
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.saveScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BannersTest {
    @get:Rule val rule = composeRule<MainActivity>()

    @Test fun checkinRegistersInstallAndBannersShowOnHome() {
        val server = StandIn.server
        server.setBanner("Maintenance tonight", "Short downtime at 22:00.")
        // The 20000 passed here is the value dismissal later stores under
        // Checkin.KEY_UPDATE_DISMISSED, and "/download" is joined to the server's origin to form
        // the link.
        server.setUpdate("2.0.0", 20000, "/download", "Faster rendering.")
        assertTrue(StandIn.checkin())
        assertTrue(server.isRegistered(Prefs.getInstallId()))
        // Banners reach the screen only after check-in, so the test waits for one before saving
        // the screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Maintenance tonight")).fetchSemanticsNodes().isNotEmpty() }
        saveScreen(rule.activity.window.decorView, "home-banners.png")

        // The update banner's button opens the update link on this server.
        rule.onNodeWithText(rule.activity.getString(R.string.net_update_action)).performClick()
        // The VIEW intent is read from the application's shadow rather than the activity's.
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(server.origin + "/download", opened.dataString)

        // Dismissing hides the banner and remembers it.
        rule.onAllNodesWithContentDescription(rule.activity.getString(R.string.net_dismiss)).onFirst().performClick()
        rule.onNodeWithText("Faster rendering.").assertDoesNotExist()
        assertEquals(20000, Prefs.getInt(Checkin.KEY_UPDATE_DISMISSED))
        rule.onNodeWithText("Maintenance tonight").assertExists()
    }
}
