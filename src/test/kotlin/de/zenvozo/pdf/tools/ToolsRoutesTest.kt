/*
 * Robolectric Compose tests run merge, split, protect and unlock from the home screen. Each test
 * answers pickers with answerPicker and checks the written files by page widths and encryption.
 * Work runs in the background and posts back to the main looper, so every wait idles that looper.
 * A picker's answer is taken only after shadowStarted sees that the request exists and that the
 * overlay with Cancel is gone.
 */
package de.zenvozo.pdf.tools

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.viewer.DocSession
import com.tom_roush.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Merge, split, lock and unlock, each run from the home screen as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class ToolsRoutesTest {
    @get:Rule val rule = composeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Scrolls to the tool, clicks it and waits for idle.
     */
    private fun open(tool: String) { rule.onNodeWithText(tool).performScrollTo().performClick(); rule.waitForIdle() }
    private fun click(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun answer(file: File) = answerPicker(rule.activity, Intent().setData(Uri.fromFile(file)))
    // Background work posts back to the main looper, which only runs when idled.
    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); cond() }
    private fun shot(name: String) = saveScreen(rule.activity.window.decorView, name)
    /**
     * Fills the i-th text field on screen and waits for idle.
     */
    private fun field(i: Int, text: String) { rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(text); rule.waitForIdle() }

    @Test fun mergeSkipsEncryptedKeepsOrderAndOpensResult() {
        val a = testPdf(tmp.newFile("a.pdf"), 2); val b = testPdf(tmp.newFile("b.pdf"), 1)
        val c = testPdf(tmp.newFile("c.pdf"), 1, userPw = "pw")
        open("Merge")
        click("Add PDFs")
        // A multi-select result: one ClipData with the three file Uris in order.
        val clip = ClipData.newRawUri("", Uri.fromFile(a)).apply { addItem(ClipData.Item(Uri.fromFile(b))); addItem(ClipData.Item(Uri.fromFile(c))) }
        answerPicker(rule.activity, Intent().apply { clipData = clip })
        // c.pdf is encrypted and flagged as skipped, not refused.
        waitFor("will be skipped")
        rule.onAllNodesWithContentDescription("Move down")[0].performClick()   // a below b
        rule.waitForIdle(); shot("merge.png")
        click("Merge")
        val out = tmp.newFile("merged.pdf")
        until { shadowStarted() }
        val asked = answer(out)
        // The picker suggests the merged file's name.
        assertEquals("merged.pdf", asked.getStringExtra(Intent.EXTRA_TITLE))
        // The result is opened in the viewer session.
        until { DocSession.current.value?.name == "merged.pdf" }
        // b's page (100) comes first, then a's pages (100, 101), and the encrypted c is left out.
        assertEquals(listOf(100, 100, 101), widths(out))
    }

    @Test fun splitRejectsBadRangeThenWritesOneFilePerGroup() {
        val src = testPdf(tmp.newFile("report.pdf"), 5)
        open("Split")
        click("Choose PDF"); answer(src)
        waitFor("5 pages")
        // There is no page 9 in a five-page file.
        field(0, "9"); click("Split")
        waitFor("Invalid page ranges.")
        // Two groups, the second reversed: pages 5 then 4.
        field(0, "1-2;5-4"); click("Split")
        val dir = tmp.newFolder("out")
        // The folder picker gets a tree Uri backed by the test documents provider over dir.
        answerPicker(rule.activity, Intent().setData(DirDocumentsProvider.install(dir)))
        waitFor("2 PDF files saved."); shot("split.png")
        assertEquals(listOf(100, 101), widths(File(dir, "report_1.pdf")))
        // Zero-based pages 4 and 3 have widths 104 and 103.
        assertEquals(listOf(104, 103), widths(File(dir, "report_2.pdf")))
    }

    @Test fun lockChecksRepeatAndWritesAesCopy() {
        val src = testPdf(tmp.newFile("plain.pdf"), 1)
        open("Protect")
        click("Choose PDF"); answer(src)
        waitFor("1 pages")
        // The second field repeats the password, and the last letter's case differs.
        field(0, "secret"); field(1, "secreT")
        waitFor("The passwords do not match.")
        field(1, "secret"); shot("lock.png")
        click("Protect")
        val out = tmp.newFile("locked.pdf")
        until { shadowStarted() }
        // The suggested name marks the copy as protected.
        assertEquals("plain (protected).pdf", answer(out).getStringExtra(Intent.EXTRA_TITLE))
        // Waits until the file is written and the Tools screen is back.
        until { out.length() > 0 && rule.onAllNodesWithText("Tools").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(PdfOps.isEncrypted(out))
        PDDocument.load(out, "secret").use { assertEquals(256, it.encryption.length) }
        // An already protected input offers no form.
        open("Protect"); click("Choose PDF"); answer(out)
        waitFor("already password protected")
    }

    @Test fun unlockReportsWrongPasswordThenSavesPlainCopy() {
        val src = testPdf(tmp.newFile("sec.pdf"), 2, userPw = "pw")
        open("Unlock")
        click("Choose PDF"); answer(src)
        // The locked file is recognised as protected as soon as it is chosen.
        waitFor("already password protected")
        field(0, "nope"); click("Unlock")
        waitFor("Wrong password."); shot("unlock.png")
        field(0, "pw"); click("Unlock")
        until { shadowStarted() }
        val out = tmp.newFile("open.pdf")
        // The suggested name marks the copy as unlocked.
        assertEquals("sec (unlocked).pdf", answer(out).getStringExtra(Intent.EXTRA_TITLE))
        until { DocSession.current.value?.name == "open.pdf" }
        assertFalse(PdfOps.isEncrypted(out))
        // Both pages are present in their order.
        assertEquals(listOf(100, 101), widths(out))
    }

    // A picker was started and the run that started it has ended (its overlay offers Cancel), so the answer is taken.
    private fun shadowStarted() = org.robolectric.Shadows.shadowOf(rule.activity).peekNextStartedActivityForResult() != null &&
        rule.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty()
}
