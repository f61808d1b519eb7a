/*
 * Covers signatures and stamps on the same editor fixture. Sign and stamp modes open their sheets
 * at once: a signature is drawn on the pad, then saved and placed, and saved ones can be placed
 * again; stamps come from built-in labels, custom text or an imported image. applyAndRead then
 * checks that each placed image or stamp is written as a Stamp annotation, and
 * vaultAndRemoveWhiteRules tests SignatureStore and removeWhite on their own.
 */
package de.zenvozo.pdf.edit

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.sign.SignatureStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Issue 8: signatures and stamps placed from their sheets and written by Apply. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SignStampTest : EditorFixture() {
    /**
     * Signatures and image stamps are placed as ImageItems.
     */
    private fun images() = state.items.filterIsInstance<ImageItem>()

    @Test fun signatureDrawnIsSavedPlacedAndReused() {
        open(mode = "sign")
        // Sign mode shows its notice first; OK stores that it was shown.
        assertTrue(shows("About signatures"))
        click("OK")
        assertTrue(Prefs.signatureNoticeShown)
        click("Draw new")
        rule.onNode(hasContentDescription("signature pad")).performTouchInput {
            down(Offset(width * 0.2f, height * 0.6f))
            // A zig-zag of eight moves, 0.07 of the width apart, alternating between 0.4 and 0.6
            // of the height.
            for (i in 1..8) moveTo(Offset(width * (0.2f + i * 0.07f), height * (0.6f - (i % 2) * 0.2f)))
            up()
        }
        shot("editor-sign-draw.png")
        click("Done")
        // Placing after Done is not finished when Compose idles, so this waits for the item.
        rule.waitUntil(10_000) { images().size == 1 }
        assertEquals(ImageKind.Signature, images()[0].kind)
        assertEquals(1, SignatureStore.signatures.list().size)
        click("Signature")
        // The sheet loads saved signatures before showing them.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Use saved").fetchSemanticsNodes().isNotEmpty() }
        shot("editor-sign-sheet.png")
        rule.onAllNodesWithContentDescription("Use saved")[0].performClick()
        rule.waitForIdle()
        // Reusing the saved signature adds a second image.
        assertEquals(2, images().size)
        // Signatures are written as Stamp annotations too.
        assertEquals(listOf("Stamp", "Stamp"), applyAndRead())
    }

    @Test fun builtinAndCustomTextStamps() {
        open(mode = "stamp")
        shot("editor-stamps.png")
        click("PAID")
        val paid = state.items.single() as StampItem
        // A built-in stamp carries today's date as its subtitle, in the first stamp colour.
        assertEquals(listOf("PAID", today(), stampColors[0]), listOf(paid.text, paid.sub, paid.color))
        click("Stamp")
        rule.onNode(hasSetTextAction()).performTextInput("urgent")
        click("Place")
        // Custom stamp text is upper-cased.
        assertEquals("URGENT", (state.items[1] as StampItem).text)
        assertEquals(listOf("Stamp", "Stamp"), applyAndRead())
    }

    @Test fun importedImageStampLosesItsWhiteAndIsSaved() {
        open()
        val f = File(ctx.cacheDir, "stamp.png")
        val src = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A red 20 by 20 square on a white 60 by 40 image.
        for (x in 20 until 40) for (y in 10 until 30) src.setPixel(x, y, Color.rgb(200, 20, 30))
        f.outputStream().use { src.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val refresh = mutableIntStateOf(0)
        var got: Bitmap? = null
        runBlocking { pickStamp({ got = it }, ctx, Uri.fromFile(f), refresh) }
        // The white corner becomes fully transparent, while the red centre stays opaque.
        assertEquals(0, Color.alpha(got!!.getPixel(2, 2)))
        assertEquals(255, Color.alpha(got!!.getPixel(30, 20)))
        // The import bumps the refresh counter once and saves one stamp.
        assertEquals(1, refresh.intValue)
        assertEquals(1, SignatureStore.stamps.list().size)
        // 595/842 is the A4 page's width to height ratio.
        placeBitmap(state, got!!, ImageKind.Stamp, 595f / 842f)
        assertEquals(listOf("Stamp"), applyAndRead())
    }

    @Test fun vaultAndRemoveWhiteRules() {
        open()
        val v = SignatureStore.signatures
        val bmp = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)
        val a = v.save(ctx, bmp); val b = v.save(ctx, bmp)
        // Newest first; large images are loaded scaled down.
        assertEquals(listOf(b.id, a.id), v.list().map { it.id })
        // A 1000 px image requested at 200 is loaded at half its width or less.
        assertTrue(v.loadBitmap(a, ctx, 200)!!.width <= 500)
        v.delete(a.id)
        assertEquals(listOf(b.id), v.list().map { it.id })
        assertNull(v.loadBitmap(a, ctx, 200))
        val px = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888)
        listOf(Color.WHITE, Color.rgb(230, 230, 230), Color.rgb(200, 200, 200), Color.BLACK).forEachIndexed { i, c -> px.setPixel(i, 0, c) }
        val out = SignatureStore.removeWhite(px)
        // White and 230 grey become transparent, 200 grey keeps alpha 115, and black stays opaque.
        assertEquals(listOf(0, 0, 115, 255), (0..3).map { Color.alpha(out.getPixel(it, 0)) })
    }
}
