package de.zenvozo.pdf.images

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.saveScreen
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * PDF to images from home: pick a two-page PDF, export it as PNG and one page as JPEG, and check
 * the shared files. Rendering goes through PdfRenderer, so this waits for its stand-in shadow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PdfToImagesTest {
    @get:Rule val rule = composeRule<MainActivity>()

    /** Shares and returns the pixel sizes of the shared images. */
    private fun shareAndRead(): List<Pair<Int, Int>> {
        rule.onNodeWithText("Share").performClick()
        val shadow = shadowOf(rule.activity)
        var chooser: Intent? = null
        rule.waitUntil(20_000) {
            // The share is started from Dispatchers.Main, which the compose idling does not drive.
            shadowOf(Looper.getMainLooper()).idle()
            // Earlier starts (the picker) are skipped.
            while (chooser == null) chooser = (shadow.nextStartedActivity ?: break).takeIf { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = IntentCompat.getParcelableExtra(chooser!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uris = if (send.action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        } else listOf(IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!)
        return uris.map { u ->
            rule.activity.contentResolver.openInputStream(u)!!.use { ImageIO.read(it) }.let { it.width to it.height }
        }
    }

    /** Home, "PDF to images", then picks a PDF holding a 200 x 100 pt and a 100 x 200 pt page. */
    private fun pickPdf(protect: Boolean) {
        val pdf = File(rule.activity.cacheDir, "two.pdf")
        PDDocument().use { d ->
            d.addPage(PDPage(PDRectangle(200f, 100f)))
            d.addPage(PDPage(PDRectangle(100f, 200f)))
            if (protect) d.protect(StandardProtectionPolicy("owner", "user", AccessPermission()).apply { encryptionKeyLength = 128 })
            d.save(pdf)
        }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("PDF to images"))
        rule.onNodeWithText("PDF to images").performClick()
        rule.onNodeWithText("Choose PDF").performClick()
        val shadow = shadowOf(rule.activity)
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
    }

    @Test fun protectedPdfIsRefused() {
        pickPdf(protect = true)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("This PDF is password protected.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun exportTwoPagesAsPngThenOneAsJpeg() {
        pickPdf(protect = false)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("2 of 2 selected").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        saveScreen(rule.activity.window.decorView, "pdf-to-images.png")

        // PNG at the default 150 dpi: 200 pt -> 416 px.
        assertEquals(listOf(416 to 208, 208 to 416), shareAndRead())

        // Page 2 only, as JPEG at 72 dpi: one point per pixel.
        rule.onNode(hasSetTextAction()).performTextInput("2")
        rule.onNodeWithText("1 of 2 selected").assertExists()
        rule.onNodeWithText("JPEG").performClick()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(72f) }
        rule.onNodeWithText("Resolution: 72 dpi").assertExists()
        assertEquals(listOf(100 to 200), shareAndRead())
    }
}
