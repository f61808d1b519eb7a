/*
 * Walks the company account screen against the StandIn server. It requests a mailed sign-in code,
 * rejects a wrong code and signs in with the right one. It then meets the licence refusal that
 * keeps company data unloaded, refreshes, and signs out. CompanyAccountRoute is hosted alone in a
 * one-destination NavHost. The helpers find fields by label and wait for texts that network work
 * shows later.
 */
package de.zenvozo.pdf.net

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.zenvozo.pdf.CompanyAccountRoute
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.ui.UcaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CompanyAccountTest {
    @get:Rule val rule = composeRule<ComponentActivity>()
    /**
     * Formats a string resource with arguments, so expected texts match what the screen renders.
     */
    private fun s(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        // Substring match, since the expected text can sit inside a longer node text.
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Pairing the label with hasSetTextAction picks the editable field and not other nodes showing
     * the same words.
     */
    private fun field(label: Int) = rule.onNode(hasText(s(label)) and hasSetTextAction())

    @Test fun signInWithMailedCodeThenLicenceRefusedAndSignOut() {
        val server = StandIn.server
        StandIn.checkin()
        val email = "anna@example.com"
        rule.setContent {
            UcaTheme {
                val nav = rememberNavController()
                NavHost(nav, "company") { composable("company") { CompanyAccountRoute(nav)(this, it) } }
            }
        }
        field(R.string.co_email).performTextInput(email)
        rule.onNodeWithText(s(R.string.co_send_code)).performClick()
        // The notice is formatted with the address and 10, and the wait needs both to match what
        // the screen shows.
        waitFor(s(R.string.co_code_sent, email, 10))
        // The code is taken from the server's mail log: the last mail mentioning the address,
        // whose final six characters are the code.
        val code = server.mailLog.last { email in it }.takeLast(6)

        // A wrong code shows its text and keeps the user signed out.
        field(R.string.co_code).performTextInput("%06d".format((code.toInt() + 1) % 1_000_000))
        rule.onNodeWithText(s(R.string.co_verify)).performClick()
        waitFor(s(R.string.co_err_code))

        // Cleared first because text input appends to what the field already holds.
        field(R.string.co_code).performTextClearance()
        field(R.string.co_code).performTextInput(code)
        rule.onNodeWithText(s(R.string.co_verify)).performClick()
        // Signed in, but the licence server refuses: the company part stays behind the notice.
        waitFor(s(R.string.co_err_licence_ended))
        rule.onNodeWithText(email).assertExists()
        // Although signed in, the refusal leaves CompanyStore.data empty.
        assertNull(CompanyStore.data.value)
        // Refresh must meet the same refusal again and leave the server's reason text as the
        // store's status.
        rule.onNodeWithContentDescription(s(R.string.co_refresh)).performClick()
        rule.waitForIdle()
        waitFor(s(R.string.co_err_licence_ended))
        assertEquals("licence ended", CompanyStore.status.value)
        saveScreen(rule.activity.window.decorView, "company.png")

        rule.onNodeWithText(s(R.string.co_sign_out)).performClick()
        // The first tap opens a confirmation, and the last node with the same label is the one
        // that confirms it.
        rule.onAllNodesWithText(s(R.string.co_sign_out)).onLast().performClick()
        waitFor(s(R.string.co_send_code))
        // Signed out means the account store is cleared and the send-code form is back.
        assertNull(AccountStore.account.value)
    }
}
