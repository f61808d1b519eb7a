package de.zenvozo.pdf.images

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.emptyComposeRule
import de.zenvozo.pdf.saveScreen
import java.awt.image.BufferedImage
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

/** Images shared into the app, edited and written as one PDF, as a user does it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ImagesToPdfTest {
    @get:Rule val rule = emptyComposeRule()

    private fun image(dir: File, name: String, w: Int, h: Int): Uri {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(90, 140, 200); fillRect(0, 0, w, h / 2); dispose() }
        return Uri.fromFile(File(dir, name).also { ImageIO.write(img, it.extension, it) })
    }

    @Test fun sharedImagesToLetterLandscapePdf() {
        // Loads Robolectric's native graphics on this (main) thread before the screen decodes
        // thumbnails on an IO thread; a first load from a background thread can abort the JVM.
        // Copying through a buffer also sets up the native side's java.nio class references here.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val dir = File(ctx.cacheDir, "in").apply { mkdirs() }
        val uris = arrayListOf(image(dir, "a.png", 480, 240), image(dir, "b.jpg", 300, 400), image(dir, "c.png", 200, 200))
        val share = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        ActivityScenario.launch<MainActivity>(share).use { sc ->
            rule.waitUntil(10_000) { rule.onAllNodesWithText("c.png").fetchSemanticsNodes().isNotEmpty() }
            // Rotate turns b (and must not remove it), remove drops c, move up puts b first.
            rule.onAllNodesWithContentDescription("Rotate")[1].performClick()
            rule.onAllNodesWithContentDescription("Remove")[2].performClick()
            rule.onAllNodesWithContentDescription("Move up")[1].performClick()
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodesWithText("c.png").fetchSemanticsNodes().size)
            val list = rule.onNode(hasScrollToIndexAction())
            for (option in listOf("Letter", "Landscape", "None")) {
                list.performScrollToNode(hasText(option))
                rule.onNodeWithText(option).performClick()
            }
            // Thumbnails decode on the IO dispatcher, which the compose idling does not cover.
            Thread.sleep(1000)
            rule.waitForIdle()
            sc.onActivity { saveScreen(it.window.decorView, "images-to-pdf.png") }
            rule.onNodeWithText("Create PDF (2)").performClick()

            val out = File(dir, "out.pdf")
            sc.onActivity {
                val req = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
                shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            rule.waitUntil(20_000) { out.length() > 0 }
            PDDocument.load(out).use { doc ->
                assertEquals(2, doc.numberOfPages)
                val sizes = doc.pages.map { p ->
                    assertEquals(792f, p.mediaBox.width); assertEquals(612f, p.mediaBox.height)
                    val img = p.resources.getXObject(p.resources.xObjectNames.first()) as PDImageXObject
                    img.width to img.height
                }
                // b turned by 90° comes first, then a.
                assertEquals(listOf(400 to 300, 480 to 240), sizes)
            }
            assertEquals("LETTER", Prefs.getString("imgPaper"))
            assertEquals("LANDSCAPE", Prefs.getString("imgOrientation"))
            assertEquals("NONE", Prefs.getString("imgMargin"))
        }
    }
}
