/*
 * Exercises the page organiser inside MainActivity by hosting PagesRoute in a small NavHost. The
 * host starts at a placeholder home and navigates to "pages", reading the document from
 * DocSession. In the test PDFs from testPdf, page n is 99 + n points wide, as the asserts show, so
 * widths identify each page after edits. Each test taps through the UI, and Apply writes a new
 * work file, which is reloaded with PDFBox and checked. Extraction and insertion go through
 * answered pickers and toasts.
 */
package de.zenvozo.pdf.pages

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.geometry.Offset
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.material3.Text
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.PagesRoute
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.tools.answerPicker
import de.zenvozo.pdf.tools.testPdf
import de.zenvozo.pdf.tools.widths
import de.zenvozo.pdf.ui.UcaTheme
import de.zenvozo.pdf.viewer.Doc
import de.zenvozo.pdf.viewer.DocSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The page organiser through its route ("pages" over the open document), as a user works it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PagesScreenTest {
    @get:Rule val rule = composeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set by organise, and read by apply to notice when a new work file has been written.
     */
    private lateinit var doc: Doc

    /** Opens [pages] pages in the organiser, the way AppRoot registers its route. */
    private fun organise(pages: Int) {
        // testPdf writes a PDF with the given number of pages; publishing the Doc through
        // DocSession lets the route see it.
        doc = Doc(null, "doc.pdf", testPdf(tmp.newFile("doc.pdf"), pages), null)
        DocSession.set(doc)
        rule.activity.setContent {
            UcaTheme {
                val nav = rememberNavController()
                val docState = DocSession.current.collectAsState()
                NavHost(nav, startDestination = "home") {
                    composable("home") { Text("home") }
                    composable("pages") { with(PagesRoute(nav, docState)) { invoke(it) } }
                }
                // Navigating from "home" inside LaunchedEffect leaves home on the back stack below
                // the organiser.
                LaunchedEffect(Unit) { nav.navigate("pages") }
            }
        }
        rule.waitForIdle()
    }
    // Background work posts back to the main looper, which only runs when idled.
    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); cond() }
    private fun tap(label: String) { rule.onNodeWithContentDescription(label).performClick(); rule.waitForIdle() }
    /**
     * Cells are found by their page-number label.
     */
    private fun cell(n: Int) { rule.onNodeWithText("$n").performClick(); rule.waitForIdle() }
    /**
     * Apply has finished when doc.work points to a new file; the caller must close the loaded
     * document.
     */
    private fun apply(): PDDocument {
        val before = doc.work
        tap("Apply")
        until { doc.work != before }
        return PDDocument.load(doc.work)
    }

    @Test fun selectRotateDuplicateDeleteAndApply() {
        organise(3)
        // Page 2 (101) is turned to 90 and duplicated, giving widths 100, 101, 101, 102.
        cell(2); tap("Rotate right"); tap("Duplicate")
        saveScreen(rule.activity.window.decorView, "pages.png")
        // Deleting every page is refused with a toast and changes nothing.
        tap("Select all"); tap("Delete")
        assertEquals("A PDF needs at least one page.", ShadowToast.getTextOfLatestToast())
        // Only page 1 ends up removed, so the second Select all, pressed with everything selected,
        // clears the selection before cell 1 is picked.
        tap("Select all"); cell(1); tap("Delete")
        apply().use { d ->
            assertEquals(listOf(101, 101, 102), d.pages.map { it.mediaBox.width.toInt() })
            assertEquals(listOf(90, 90, 0), d.pages.map { it.rotation })
            // The duplicate must be its own page object, not the same dictionary twice.
            assertNotSame(d.getPage(0).cosObject, d.getPage(1).cosObject)
        }
    }

    @Test fun longPressDragMovesAPage() {
        organise(3)
        // Grid bounds turn a cell's root position into coordinates local to the grid node that
        // receives the touch.
        val grid = rule.onNode(hasScrollAction()).getBoundsInRoot()
        fun centre(n: Int) = rule.onNodeWithText("$n").getBoundsInRoot().let {
            Offset(((it.left + it.right) / 2 - grid.left).value, ((it.top + it.bottom) / 2 - grid.top).value)
        }
        val from = centre(1); val to = centre(3)
        // Bounds are in dp, while touch input works in pixels, so positions are multiplied by the
        // density (2 at xhdpi).
        val density = rule.activity.resources.displayMetrics.density
        rule.onNode(hasScrollAction()).performTouchInput {
            // Holding 1000 ms before moving makes a long press that starts the drag; ten steps
            // then carry page 1 to page 3's place.
            down(from * density); advanceEventTime(1000)
            for (i in 1..10) moveTo((from + (to - from) * (i / 10f)) * density)
            up()
        }
        rule.waitForIdle()
        // Page 1 (100) has moved to the end behind 101 and 102.
        apply().use { d -> assertEquals(listOf(101, 102, 100), d.pages.map { it.mediaBox.width.toInt() }) }
    }

    @Test fun extractSelectionThroughSavePicker() {
        organise(3)
        // Picked as 3 then 1, the pages still come out in page order, 100 then 102, as the widths
        // checked below show.
        cell(3); cell(1); tap("Extract")
        // The picker is answered once the run that started it has ended (its overlay offers Cancel).
        until { org.robolectric.Shadows.shadowOf(rule.activity).peekNextStartedActivityForResult() != null &&
            rule.onAllNodes(androidx.compose.ui.test.hasText("Cancel")).fetchSemanticsNodes().isEmpty() }
        val out = tmp.newFile("part.pdf")
        // The picker is offered the document's name with " (extract)" added, and answering with
        // the temporary file makes the save write there.
        assertEquals("doc (extract).pdf", answerPicker(rule.activity, Intent().setData(Uri.fromFile(out))).getStringExtra(Intent.EXTRA_TITLE))
        until { ShadowToast.getTextOfLatestToast() == "Saved to part.pdf" }
        assertEquals(listOf(100, 102), widths(out))
    }

    @Test fun insertBlankPdfAndImagesThenApply() {
        organise(1)
        // The blank page takes the first page's size, so it is 100 wide and 200 high, as the last
        // asserts show.
        tap("Insert blank page")
        tap("Insert PDF")
        // A PDF with a user password is refused with a toast and adds no page.
        answerPicker(rule.activity, Intent().setData(Uri.fromFile(testPdf(tmp.newFile("locked.pdf"), 1, userPw = "pw"))))
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Password-protected") == true }
        tap("Insert PDF")
        answerPicker(rule.activity, Intent().setData(Uri.fromFile(testPdf(tmp.newFile("other.pdf"), 1, base = 300))))
        // A cell labelled 3 means the inserted PDF's 300-wide page is in the grid.
        until { rule.onAllNodes(androidx.compose.ui.test.hasText("3")).fetchSemanticsNodes().isNotEmpty() }
        val png = tmp.newFile("wide.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        tap("Insert images")
        // Images come back as ClipData, the form a multi-select picker returns, and here it holds
        // one raw URI.
        answerPicker(rule.activity, Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(png)) })
        until { rule.onAllNodes(androidx.compose.ui.test.hasText("4")).fetchSemanticsNodes().isNotEmpty() }
        saveScreen(rule.activity.window.decorView, "pages-insert.png")
        apply().use { d ->
            assertEquals(listOf(100, 100, 300, 841), d.pages.map { it.mediaBox.width.toInt() })
            assertEquals(200, d.getPage(1).mediaBox.height.toInt())
        }
    }
}
