package de.zenvozo.pdf.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.stubs.FakeCamera
import androidx.lifecycle.Lifecycle
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** The scan route as a user runs it from home, with the camera stand-in showing a test photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScanFlowTest {
    @get:Rule val rule = composeRule<MainActivity>()

    private val dir = File(System.getProperty("java.io.tmpdir"), "scanflow-${System.nanoTime()}").apply { mkdirs() }

    @After fun tearDown() {
        System.clearProperty(FakeCamera.IMAGE_PROPERTY)
        dir.deleteRecursively()
    }

    /** A dark 500 x 700 page, slightly turned, with light lines, on a light table. */
    private fun photo(): File {
        val img = BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(225, 225, 220); g.fillRect(0, 0, 1200, 900)
        g.color = Color(40, 40, 45)
        g.fillPolygon(intArrayOf(360, 860, 840, 340), intArrayOf(90, 110, 810, 790), 4)
        g.color = Color(200, 200, 200)
        for (y in 200..700 step 60) g.fillRect(420, y, 340, 12)
        g.dispose()
        return File(dir, "photo.jpg").also { ImageIO.write(img, "jpg", it) }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String) = try {
        rule.waitUntil(20_000) { shown(text) }
    } catch (e: Throwable) {
        screen("scan-failed.png")
        throw e
    }

    private fun screen(name: String) {
        rule.waitForIdle()
        saveScreen(rule.activity.window.decorView, name)
    }

    /** Shutter or auto-capture, then the crop stage with the detected outline, then apply. */
    private fun cropAndApply(pages: Int) {
        waitText("Apply crop")
        // The "Detected edges" reset exists only when the photo's outline was found.
        rule.onNodeWithText("Detected edges").assertExists()
        if (pages == 1) screen("scan-crop.png")
        rule.onNodeWithText("Apply crop").performClick()
        waitText("Scanned pages ($pages)")
    }

    @Test fun scanTwoPagesAndSaveAsPdf() {
        System.setProperty(FakeCamera.IMAGE_PROPERTY, photo().path)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onAllNodesWithText("Scan").onFirst().performClick()

        // Live outline from the analysis frames; auto-capture fires once it has been still
        // (at once if the idling of the main looper has already moved the clock on).
        rule.waitUntil(20_000) { shown("Hold still…") || shown("Apply crop") }
        if (shown("Hold still…")) {
            screen("scan-camera.png")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        }
        cropAndApply(1)

        // A filter change re-renders the page from its warp.
        // The chip, not the "apply to all" button, which then carries the same label.
        val bw = hasText("Black and white") and isSelectable()
        rule.onNode(bw).performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNode(bw).assertIsSelected() }.isSuccess }
        screen("scan-review.png")

        // Second page with the shutter and auto-capture off.
        rule.onAllNodesWithContentDescription("Add page").onFirst().performClick()
        rule.onNodeWithText("Auto").performClick()
        waitText("Document found")
        // The shutter is pressed until the photo reaches the crop stage (where the shutter is gone).
        rule.waitUntil(20_000) {
            shown("Apply crop") || run { runCatching { rule.onNodeWithContentDescription("Take photo").performClick() }; false }
        }
        cropAndApply(2)

        // Save as PDF at original size into a document the create-document picker hands back.
        rule.onNodeWithText("Save as PDF").performClick()
        rule.onNodeWithText("Original size").performClick()
        rule.onAllNodes(hasText("Save as PDF") and hasClickAction()).onLast().performClick()
        val out = File(dir, "scan.pdf")
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        rule.waitUntil(20_000) { out.length() > 0 }
        PDDocument.load(out).use { doc ->
            assertEquals(2, doc.numberOfPages)
            // "Original" pages take the warped page's shape: 500 x 700 in the photo.
            val box = doc.getPage(0).mediaBox
            assertEquals(500.0 / 700.0, box.width.toDouble() / box.height, 0.03)
        }
    }

    @Test fun permissionPromptThenCameraFailure() {
        rule.onAllNodesWithText("Scan").onFirst().performClick()
        rule.onNodeWithText("Camera access").assertExists()
        rule.onNodeWithText("Allow camera").assertExists()
        // Granted in the system settings: the stage re-checks on resume. No camera image is set,
        // so binding fails as on a device without a usable camera.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("The camera could not be started.")
    }
}
