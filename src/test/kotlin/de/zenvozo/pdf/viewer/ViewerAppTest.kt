/*
 * Drives MainActivity end to end through the Compose test rule under Robolectric with native
 * graphics. The open helper taps Home "Open" and answers the picker intent with a file Uri. The
 * wait helpers idle the main looper, so toasts and posts from background jobs arrive. After a file
 * opens, the tests check both the screen and the open session's state (DocSession.current): its
 * working file, name and flags.
 */
package de.zenvozo.pdf.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.R
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.saveScreen
import java.io.File
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.Selector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The viewer jobs as a user runs them: home "Open", the system picker answered with a file. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerAppTest {
    @get:Rule val rule = composeRule<MainActivity>()
    private val act get() = rule.activity
    /**
     * Throws if no document session is open, so use it only after open has succeeded.
     */
    private val doc get() = DocSession.current.value!!
    /**
     * Reads labels from the app's string resources, so the tests follow whatever locale those
     * resources give.
     */
    private fun s(id: Int, vararg a: Any): String = act.getString(id, *a)
    // Toasts and other main-thread posts from the IO jobs run only when the looper is idled.
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); what() }
    /**
     * Matches substrings, so a label such as a page counter is found even inside a longer text.
     */
    private fun waitText(t: String) = until { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * If the wait times out, the assertion reports how many toasts were shown and the last one,
     * which helps when a different message appeared.
     */
    private fun waitToast(t: String) = runCatching { until { ShadowToast.getTextOfLatestToast() == t } }
        .onFailure { throw AssertionError("toast '$t' not shown; ${ShadowToast.shownToastCount()} shown, last '${ShadowToast.getTextOfLatestToast()}'", it) }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun clickDesc(d: String) = rule.onNodeWithContentDescription(d).performClick()
    /**
     * Opens the overflow menu, then scrolls to the item before tapping it, because items lower in
     * a long menu may not be on screen.
     */
    private fun menu(item: String) { clickDesc(s(R.string.more)); rule.onNodeWithText(item).performScrollTo().performClick() }
    /**
     * Assumes exactly one editable text field is on screen. onNode fails if none or several match.
     */
    private fun field() = rule.onNode(hasSetTextAction())

    // Answers the picker the app just started with [f].
    private fun answer(f: File) {
        // Lets the click's launch of the picker reach the shadow activity first, or
        // nextStartedActivityForResult would find nothing.
        rule.waitForIdle()
        val shadow = shadowOf(act)
        // Taking nextStartedActivityForResult removes that intent, so each picker is answered
        // once.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun open(f: File, pages: Int = 1) {
        click(s(R.string.home_open)); answer(f)
        // Pass 0 where no page counter should appear, as for a refused file or a password prompt.
        if (pages > 0) waitText(s(R.string.page_n_of, 1, pages))
    }

    @Test fun openShowsPagesGoToAndPinchZoom() {
        open(testPdf(act, "a.pdf", List(3) { "Page text ${it + 1}" }), 3)
        // A4 at the list's width (the screen less 2 x 12dp padding), 842/595 as tall.
        val w = act.window.decorView.width - Math.round(24 * act.resources.displayMetrics.density)
        val size = rule.onNodeWithContentDescription(s(R.string.page_n, 1)).fetchSemanticsNode().size
        assertEquals(w, size.width); assertEquals(w * 842f / 595f, size.height.toFloat(), 1f)
        // Gives page rendering time to finish before the screenshot is taken.
        Thread.sleep(1500); rule.waitForIdle()
        saveScreen(act.window.decorView, "viewer.png")
        // Tapping the page counter opens the go-to dialog, and the page number is typed into its
        // field.
        click(s(R.string.page_n_of, 1, 3)); field().performTextInput("2"); click(s(R.string.ok))
        waitText(s(R.string.page_n_of, 2, 3))
        // Spreading the fingers 30 times apart is clamped to the 6x maximum.
        rule.onNodeWithContentDescription(s(R.string.page_n, 2)).performTouchInput {
            // The fingers start 2 × 0.015 = 0.03 widths apart and end 2 × 0.45 = 0.9 widths apart,
            // a spread of 0.9 / 0.03 = 30.
            val d = Offset(width * 0.45f, 0f); val e = Offset(width * 0.015f, 0f)
            pinch(center - e, center - d, center + e, center + d)
        }
        // Keeps only the text before the number, for example "Page " from "Page 2", so any page's
        // description matches.
        val pageLabel = s(R.string.page_n, 2).substringBefore("2")
        // A width of exactly six list widths shows the zoom stopped at its maximum.
        until { rule.onAllNodesWithContentDescription(pageLabel, substring = true).fetchSemanticsNodes().any { it.size.width == w * 6 } }
    }

    @Test fun editOpensTheEditorOnTheViewedPage() {
        open(testPdf(act, "e.pdf", List(2) { "Page text ${it + 1}" }), 2)
        click(s(R.string.page_n_of, 1, 2)); field().performTextInput("2"); click(s(R.string.ok))
        waitText(s(R.string.page_n_of, 2, 2))
        // Searches the unmerged tree, so the click lands on the button's own text node even if
        // that text is merged into a parent node.
        rule.onNodeWithText("Annotieren", useUnmergedTree = true).performClick()
        // The undo button shows that the editor is open.
        until { rule.onAllNodesWithContentDescription(s(R.string.undo)).fetchSemanticsNodes().isNotEmpty() }
        // The editor's counter still says page 2, the page that was being viewed.
        rule.onNodeWithText(s(R.string.page_n_of, 2, 2)).assertExists()
    }

    @Test fun aFileThatIsNoPdfIsRefused() {
        // A text file with a .pdf name checks that the file's content decides, not its name.
        open(File(act.cacheDir, "n.pdf").apply { writeText("plain text") }, 0)
        waitToast(s(R.string.err_not_pdf))
    }

    @Test fun passwordIsAskedAgainUntilRight() {
        // A user password is set, so opening must stop at the password dialog.
        open(testPdf(act, "p.pdf", listOf("Secret"), user = "pw1", owner = "own"), 0)
        waitText(s(R.string.vw_password_text))
        rule.onNodeWithText(s(R.string.vw_password_title)).assertExists()
        field().performTextInput("bad"); click(s(R.string.apply))
        waitText(s(R.string.vw_password_wrong))
        // The same dialog stays open after a wrong try, so the field's text is replaced rather
        // than appended to.
        field().performTextReplacement("pw1"); click(s(R.string.apply))
        waitText(s(R.string.page_n_of, 1, 1))
        // Opening with only the user password shows the restricted note, because testPdf withholds
        // modify permission.
        rule.onNodeWithText(s(R.string.vw_restricted_note)).assertExists()
    }

    @Test fun searchCountsWrapsAndReportsNoResults() {
        open(testPdf(act, "s.pdf", List(3) { "Hello page ${it + 1}" }), 3)
        clickDesc(s(R.string.vw_search))
        // The first tap opens the search field, and the second runs the query.
        field().performTextInput("hello"); clickDesc(s(R.string.vw_search))
        // There is one "Hello" per page, so three hits. Going back from 1/3 wraps to 3/3, and
        // going forward from there wraps to 1/3.
        waitText("1/3")
        saveScreen(act.window.decorView, "viewer-search.png")
        clickDesc(s(R.string.vw_prev_hit)); waitText("3/3")
        clickDesc(s(R.string.vw_next_hit)); waitText("1/3")
        field().performTextReplacement("zebra"); clickDesc(s(R.string.vw_search))
        waitToast(s(R.string.vw_no_results))
    }

    @Test fun flattenFormsThenUndoAndRedo() {
        open(testPdf(act, "f.pdf", listOf("Form"), form = true))
        // The working file is compared as a File, so each change is expected to produce a new
        // working file.
        val original = doc.work
        menu(s(R.string.vw_flatten_forms)); waitToast(s(R.string.vw_forms_flattened))
        val flat = doc.work
        assertNotEquals(original, flat)
        waitText(s(R.string.vw_unsaved))
        // Undo brings back the very same file as before flattening, and redo brings back the
        // flattened one.
        clickDesc(s(R.string.vw_undo_change)); until { doc.work == original }
        clickDesc(s(R.string.redo)); until { doc.work == flat }
        // The flattened file has no forms left, so the second flatten only reports that and leaves
        // the working file as it was.
        menu(s(R.string.vw_flatten_forms)); waitToast(s(R.string.vw_no_forms))
        assertEquals(flat, doc.work)
    }

    @Test fun propertiesAreSavedAndAttachmentsListed() {
        open(testPdf(act, "i.pdf", listOf("Info"), title = "Old title"))
        menu(s(R.string.vw_properties)); waitText("Old title")
        rule.onNode(hasText("Old title") and hasSetTextAction()).performTextReplacement("New title")
        click(s(R.string.save))
        // Saving properties writes them into a new working file, which is read back here.
        until { PdfOps.readInfo(doc.work)[0] == "New title" }
        // Waits until the attach picker has been started, so its intent can be inspected.
        menu(s(R.string.vw_attach)); rule.waitForIdle()
        // Any kind of file may be attached, not only PDFs.
        assertArrayEquals(arrayOf("*/*"), shadowOf(act).peekNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        answer(File(act.cacheDir, "note.txt").apply { writeText("hi") })
        waitToast(s(R.string.vw_attached, "note.txt"))
        menu(s(R.string.vw_properties)); waitText("note.txt")
    }

    @Test fun saveCopyCarriesTheSealAndSaveAsksBeforeOverwriting() {
        open(testPdf(act, "a.pdf", listOf("Seal me")))
        // Chosen before "Save copy", so the copy written next carries the seal that checkSeal
        // verifies.
        menu(s(R.string.vw_integrity_seal))
        val target = File(act.cacheDir, "copy.pdf")
        menu(s(R.string.save_copy)); answer(target)
        waitToast(s(R.string.saved))
        // The session's working file is still unsealed, and the copy must be that file plus an
        // appended signature.
        checkSeal(doc.work.readBytes(), target.readBytes())
        // After "Save copy", the session is named after the copy.
        assertEquals("copy.pdf", doc.name)
        // Clears the earlier "saved" toast, so the next waitToast cannot match it.
        ShadowToast.reset()
        // The busy overlay (with its Cancel) must be gone before the menu can be opened.
        until { rule.onAllNodesWithText(s(R.string.cancel)).fetchSemanticsNodes().isEmpty() }
        // "Save" now targets copy.pdf, which exists, so the overwrite question must be answered
        // before it saves.
        menu(s(R.string.save)); click(s(R.string.vw_overwrite)); waitToast(s(R.string.saved))
        assertTrue(doc.overwriteConfirmed)
    }

    // An incremental signature: the saved bytes start with the original, then a detached CAdES CMS.
    private fun checkSeal(original: ByteArray, sealed: ByteArray) {
        // Comparing only the prefix the length of the original proves the signature was appended
        // without altering earlier bytes.
        assertArrayEquals(original, sealed.copyOf(original.size))
        PDDocument.load(sealed).use { d ->
            val sig = d.signatureDictionaries.single()
            assertEquals("ETSI.CAdES.detached", sig.subFilter)
            // Detached CMS: the signed content is taken from the signature's byte ranges in the
            // sealed file, not from inside the CMS.
            val cms = CMSSignedData(CMSProcessableByteArray(sig.getSignedContent(sealed)), sig.getContents(sealed))
            val signer = cms.signerInfos.signers.single()
            // A signing-certificate-v2 attribute must be present, and a signing-time attribute
            // must be absent.
            assertNotNull(signer.signedAttributes[PKCSObjectIdentifiers.id_aa_signingCertificateV2])
            assertNull(signer.signedAttributes[CMSAttributes.signingTime])
            @Suppress("UNCHECKED_CAST")
            val cert = cms.certificates.getMatches(signer.sid as Selector<X509CertificateHolder>).single()
            assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))
        }
    }
}
