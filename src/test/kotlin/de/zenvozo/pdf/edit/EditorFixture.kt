package de.zenvozo.pdf.edit

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.pdf.TextIndex
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.viewer.BitmapPageSource
import de.zenvozo.pdf.viewer.Doc
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import java.io.File

/** Hosts the editor on a two-page A4 PDF made with PdfBox ("Total 100 EUR" on page 1), pages drawn in [PAPER]. */
abstract class EditorFixture {
    @get:Rule val rule = composeRule<ComponentActivity>()
    val ctx: PdfApp get() = ApplicationProvider.getApplicationContext()
    lateinit var doc: Doc
    lateinit var state: EditorState
    var closed = false

    fun open(startPage: Int = 0, mode: String = "annotate") {
        val f = File(ctx.cacheDir, "in-${System.nanoTime()}.pdf")
        PDDocument().use { d ->
            repeat(2) { i ->
                val p = PDPage(PDRectangle.A4); d.addPage(p)
                if (i == 0) PDPageContentStream(d, p).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 14f); cs.newLineAtOffset(72f, 700f)
                    cs.showText("Total 100 EUR"); cs.endText()
                }
            }
            d.save(f)
        }
        doc = Doc(null, "in.pdf", f, null)
        val pages = List(2) { Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888).apply { eraseColor(PAPER) } }
        val source = BitmapPageSource(pages)
        state = EditorState(2, startPage)
        rule.setContent {
            EditorHost(doc, source, startPage, mode, { closed = true }, TextIndex(f)::lineAt, state = state)
        }
        rule.waitForIdle()
    }

    fun page() = rule.onNode(hasContentDescription("Page ", substring = true))

    /** A one-finger drag over the page from (u0,v0) to (u1,v1), in page fractions. */
    fun drag(u0: Float, v0: Float, u1: Float, v1: Float, steps: Int = 10) {
        page().performTouchInput {
            down(Offset(u0 * width, v0 * height))
            for (i in 1..steps) moveTo(Offset((u0 + (u1 - u0) * i / steps) * width, (v0 + (v1 - v0) * i / steps) * height))
            up()
        }
        rule.waitForIdle()
    }

    fun tap(u: Float, v: Float) { page().performTouchInput { this.click(Offset(u * width, v * height)) }; rule.waitForIdle() }
    fun click(text: String, i: Int = 0) {
        val n = rule.onAllNodesWithText(text)[i]
        // Tools sit in a scrolling row; dialog buttons have no scroll parent.
        runCatching { n.performScrollTo() }
        n.performClick(); rule.waitForIdle()
    }
    fun clickDesc(d: String) { rule.onNodeWithContentDescription(d).performClick(); rule.waitForIdle() }
    fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun shot(name: String) = saveScreen(rule.activity.window.decorView, name)

    /** Apply, wait for the new working file, and list page [p]'s annotation subtypes. */
    fun applyAndRead(p: Int = 0): List<String> {
        clickDesc("Apply")
        // The write runs on IO and swaps the file in on Main. The first write loads PdfBox's font
        // and image code, slow on a busy machine: poll with pauses rather than spinning Compose.
        val end = System.currentTimeMillis() + 120_000
        while (doc.version.value != 1 && System.currentTimeMillis() < end) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        rule.waitForIdle()
        // A failed write shows its message as a toast.
        assertEquals("apply: " + ShadowToast.getTextOfLatestToast(), 1, doc.version.value)
        return PDDocument.load(doc.work).use { d -> d.getPage(p).annotations.map { it.subtype } }
    }

    companion object { const val PAPER = 0xFFF5EED8.toInt() }
}
