/*
 * Drives the editor through EditorFixture's two-page PDF, on a fixed 411 by 891 dp xhdpi screen
 * with native graphics. Gestures are given in page fractions; tests then inspect state.items or
 * call applyAndRead, which presses Apply, waits for the new working file and lists a page's
 * annotation subtypes. Text, note and cover items are added to the state directly, while rules
 * calls the editor's pure helpers with no UI at all.
 */
package de.zenvozo.pdf.edit

import android.graphics.Bitmap
import android.net.Uri
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.text.PDFTextStripper
import de.zenvozo.pdf.core.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs

/** Issue 7: the editor's tools, undo and apply, driven by touch through EditorHost. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EditorTest : EditorFixture() {
    /**
     * The tolerance is 0.01 of the page, and the message shows both values.
     */
    private fun near(a: Float, b: Float) = assertTrue("$a vs $b", abs(a - b) < 0.01f)

    @Test fun pagesInkShapesEraserAndApplyAsAnnotations() {
        // Opening on index 1 and then stepping back checks both startPage and page navigation.
        open(startPage = 1)
        assertTrue(shows("Page 2 of 2"))
        clickDesc("Previous page")
        assertTrue(shows("Page 1 of 2"))
        // Drawn with the starting tool; the assertions below show that it makes plain,
        // non-highlighter ink.
        drag(0.2f, 0.5f, 0.6f, 0.55f)
        click("Rectangle"); drag(0.1f, 0.7f, 0.4f, 0.9f)
        click("Highlighter"); drag(0.2f, 0.3f, 0.7f, 0.3f)
        // Every stroke and shape has its own id, so the eraser takes only the one it touches.
        assertEquals(3, state.items.map { it.id }.toSet().size)
        // This vertical stroke at u 0.45 crosses the highlighter at v 0.3, but it stays clear of
        // the ink at v 0.5 to 0.55 and of the rectangle below v 0.7.
        click("Eraser"); drag(0.45f, 0.25f, 0.45f, 0.4f)
        assertEquals(listOf(InkItem::class, ShapeItem::class), state.items.map { it::class })
        assertFalse((state.items[0] as InkItem).highlighter)
        shot("editor-ink.png")
        // The rectangle is written as a Square annotation, and Apply also closes the editor.
        assertEquals(listOf("Ink", "Square"), applyAndRead())
        assertTrue(closed)
    }

    @Test fun selectMoveResizeRotateDuplicateWithOneUndoStepPerDrag() {
        open()
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3355AA.toInt()) }
        // The item refers to the bitmap by its ImageBank key; its rect spans 0.3 to 0.5 across and
        // 0.3 to 0.4 down, a 2:1 box.
        state.add(ImageItem(newId(), 0, RectN(0.3f, 0.3f, 0.5f, 0.4f), ImageBank.put(bmp), ImageKind.Picture))
        click("Select"); tap(0.4f, 0.35f)
        // Dragging from inside moves the box by (0.1, 0.1), so l and t go from 0.3 to 0.4.
        drag(0.4f, 0.35f, 0.5f, 0.45f)
        val moved = (state.selectedItem() as ImageItem).rect
        near(moved.l, 0.4f); near(moved.t, 0.4f)
        // This drags the bottom-right corner, now at (0.6, 0.5), to (0.7, 0.52); width becomes
        // 0.3, and height follows the 2:1 ratio to 0.15 rather than the 0.12 that was dragged.
        drag(0.6f, 0.5f, 0.7f, 0.52f)
        val resized = (state.selectedItem() as ImageItem).rect
        near(resized.w, 0.3f); near(resized.h, 0.15f)
        // One undo reverts the whole resize drag, not its ten move steps one by one.
        state.undo()
        assertEquals(moved, (state.items[0] as ImageItem).rect)
        // The test selects the item again before using Rotate and Duplicate.
        state.select(state.items[0].id)
        rule.waitForIdle()
        click("Rotate"); click("Duplicate")
        shot("editor-select.png")
        val (a, b) = state.items.map { it as ImageItem }
        assertEquals(90f, a.rotation)
        // The copy gets its own id and sits 0.03 to the right, while one Rotate gives 90 degrees.
        assertTrue(b.id != a.id); near(b.rect.l, a.rect.l + 0.03f)
    }

    // Under Robolectric a dialog holding a text field keeps Compose from idling (robolectric#8460),
    // so these build the items the text, note and cover dialogs hand back through the same code.
    @Test fun textModeStartsTheTextToolAndTextIsWrittenAsFreeText() {
        open(mode = "text")
        assertEquals(Tool.Text, state.tool)
        // The text's height in points is turned into a page fraction using the 842 pt page height.
        state.add(TextSpec("Hello\nWorld", 12f, 0xFF111111.toInt(), true, 1).toItem(newId(), 0, RectN(0.2f, 0.6f, 0.5f, 0.62f), 842f))
        // The box grows to hold both lines: 2 x 12 pt x 1.3 on an 842 pt page.
        near((state.items.single() as TextItem).rect.h, 2 * 12f * 1.3f / 842f)
        assertEquals(listOf("FreeText"), applyAndRead())
    }

    @Test fun noteIsWrittenAsATextAnnotation() {
        open()
        // A note anchored at the page centre.
        state.add(NoteItem(newId(), 0, 0.5f, 0.5f, "Check this", highlightColors[0]))
        assertEquals(listOf("Text"), applyAndRead())
    }

    @Test fun coverFindsTheLineSamplesThePaperAndReplacesTheText() {
        open()
        // The text's baseline, 700 pt up an 842 pt page, is 142 pt down, v about 0.169, inside
        // this box spanning 0.14 to 0.185.
        val r = RectN(0.1f, 0.14f, 0.35f, 0.185f)
        val line = de.zenvozo.pdf.pdf.TextIndex(doc.work).lineAt(0, r.cu, r.cv)!!
        assertEquals("Total 100 EUR", line.text.trim())
        // A 100 by 140 bitmap filled with PAPER stands for the rendered page.
        val bg = sampleBackground(Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888).apply { eraseColor(PAPER) }, r)
        assertEquals(PAPER, bg)
        state.add(TextItem(newId(), 0, r, "Total 120 EUR", line.sizePt, 0xFF111111.toInt(), cover = bg))
        // Covered text is painted into the page even in annotation mode.
        assertEquals(emptyList<String>(), applyAndRead())
        // PDFTextStripper reads the page content, so the new text must be in the content stream.
        val text = PDDocument.load(doc.work).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("Total 120 EUR"))
    }

    @Test fun pickedPictureIsPlacedSelected() {
        open()
        val f = File(ctx.cacheDir, "pic.png")
        f.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // pickImage suspends, so runBlocking waits for it to finish.
        runBlocking { pickImage(state, ctx, Uri.fromFile(f)) }
        val im = state.selectedItem() as ImageItem
        assertEquals(ImageKind.Picture, im.kind); assertEquals(Tool.Select, state.tool)
        // The 200 px picture keeps its full width in the bank.
        assertEquals(200, ImageBank.get(im.key)!!.width)
    }

    @Test fun undoRedoAndTheDiscardPromptOnClose() {
        open()
        drag(0.2f, 0.5f, 0.6f, 0.55f)
        clickDesc("Undo"); assertTrue(state.items.isEmpty())
        clickDesc("Redo"); assertEquals(1, state.items.size)
        clickDesc("Close")
        assertTrue(shows("Discard changes?"))
        click("Discard")
        assertTrue(closed)
    }

    @Test fun flattenSaveModeWritesPageContentInsteadOfAnnotations() {
        open()
        // The chosen mode is stored in Prefs.
        clickDesc("More"); click("Save mode"); click("Merge into page"); click("OK")
        assertEquals("flatten", Prefs.annotationSaveMode)
        drag(0.2f, 0.5f, 0.6f, 0.55f)
        assertEquals(emptyList<String>(), applyAndRead())
        // Puts the mode back to annotations, which the other tests' applyAndRead results expect.
        Prefs.annotationSaveMode = "annotations"
    }

    @Test fun rules() {
        // A start page of 7 on three pages is clamped to index 2.
        val s = EditorState(3, 7)
        assertEquals(2, s.page)
        repeat(120) { s.add(NoteItem(newId(), 0, 0f, 0f, "n", 0)) }
        repeat(120) { s.undo() }
        // 120 adds and 120 undos leave 20 items, so only the last 100 steps could be undone.
        assertEquals(20, s.items.size)
        // simplify keeps both ends and drops points closer than eps to the last kept one.
        val pts = listOf(0f, 0.001f, 0.0025f, 0.004f).map { NPoint(it, 0f) }
        // 0.001 lies within 0.002 of 0 and is dropped; 0.0025 is kept; 0.004 is kept as the end.
        assertEquals(listOf(0f, 0.0025f, 0.004f), simplify(pts, 0.002f).map { it.u })
        // 357 and 93 snap to nearby right angles; 200 is not snapped but comes back as -160; 180
        // stays.
        assertEquals(listOf(0f, 90f, -160f, 180f), listOf(357f, 93f, 200f, 180f).map { snapAngle(it) })
        // Images keep their aspect; text keeps a minimum size.
        val im = ImageItem(1, 0, RectN(0.1f, 0.1f, 0.3f, 0.2f), "k", ImageKind.Picture)
        // Dragging the corner to (0.5, 0.9) gives 0.4 wide, and the height follows the 2:1 ratio
        // to 0.2.
        resize(im, 0.5f, 0.9f, 0.7f).bounds(0.7f).let { near(it.w, 0.4f); near(it.h, 0.2f) }
        val tx = TextItem(2, 0, RectN(0.1f, 0.1f, 0.3f, 0.2f), "t", 12f, 0)
        // Shrinking a text box to (0, 0) stops at 0.03 by 0.01.
        resize(tx, 0f, 0f, 0.7f).bounds(0.7f).let { near(it.w, 0.03f); near(it.h, 0.01f) }
        // Eraser: ink near a point, a rectangle anywhere inside, a line only near the segment.
        val e = EditorState(1, 0)
        e.add(InkItem(3, 0, listOf(NPoint(0.1f, 0.1f), NPoint(0.2f, 0.1f)), 0, 2f, false))
        e.add(ShapeItem(4, 0, ShapeKind.Rect, NPoint(0.5f, 0.5f), NPoint(0.7f, 0.7f), 0, 2f))
        e.add(ShapeItem(5, 0, ShapeKind.Line, NPoint(0.5f, 0.5f), NPoint(0.7f, 0.7f), 0, 2f))
        // The stroke's midpoint lies 0.05 from both of its points, so nothing is erased.
        erase(e, 0, 0.15f, 0.1f, 0.7f); assertEquals(listOf(3L, 4L, 5L), e.items.map { it.id })
        // A point deep inside the rectangle, far from the diagonal line, removes only the
        // rectangle.
        erase(e, 0, 0.68f, 0.52f, 0.7f); assertEquals(listOf(3L, 5L), e.items.map { it.id })
        // A point beside the diagonal line removes the line.
        erase(e, 0, 0.6f, 0.605f, 0.7f); assertEquals(listOf(3L), e.items.map { it.id })
        // A point next to the ink's end point removes the ink.
        erase(e, 0, 0.2f, 0.105f, 0.7f); assertTrue(e.items.isEmpty())
        // A highlighter annotation is as translucent as the flattened stroke: 0.4 applied once.
        val blank = File(ctx.cacheDir, "hl.pdf").also { f -> PDDocument().use { it.addPage(PDPage(PDRectangle.A4)); it.save(f) } }
        val ink = InkItem(6, 0, listOf(NPoint(0.1f, 0.1f), NPoint(0.5f, 0.1f)), 0xFFFFD600.toInt(), 12f, true)
        // The writer's output file is reopened to read the annotation it wrote.
        PDDocument.load(PdfItemWriter.apply(ctx, blank, listOf(ink), false, "me")).use { d ->
            val a = d.getPage(0).annotations.single()
            val res = a.normalAppearanceStream.resources
            val wash = res.extGStateNames.map { res.getExtGState(it).strokingAlphaConstant }.single()
            // The annotation's CA (1 when absent) times its appearance's stroke alpha must equal
            // 0.4; the alpha applied twice, 0.16, fails.
            near(a.cosObject.getFloat(COSName.getPDFName("CA"), 1f) * wash, 0.4f)
        }
    }
}
