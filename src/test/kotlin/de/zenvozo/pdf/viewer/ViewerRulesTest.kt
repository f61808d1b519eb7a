/*
 * Tests the document rules without the UI: undo and redo of the working file, opening and
 * exporting through DocSession, the PdfOps protection, info, attachment and flatten operations,
 * and TextIndex search. Input files come from testPdf, and scratch files come from Saf.tempFile
 * filled with "x". Each scratch file therefore exists and is a distinct File, so tests can check
 * identity with assertSame and deletion with exists().
 */
package de.zenvozo.pdf.viewer

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.pdf.TextIndex
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewerRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun tmp() = Saf.tempFile(ctx).apply { writeText("x") }

    @Test fun docUndoRedoKeepsFifteenSnapshotsAndDropsTheRedoFuture() {
        val first = tmp()
        val doc = Doc(null, "a.pdf", first, null)
        val files = List(16) { tmp() }
        // Sixteen replacements make seventeen files. The current file plus fifteen undo snapshots
        // leaves files[0..14] kept and first deleted.
        files.forEach(doc::replaceWork)
        assertFalse(first.exists()) // the 16th snapshot pushed the oldest out
        assertTrue(doc.dirty); assertEquals(16, doc.version.value)
        doc.undo()
        // The version counts replacements (16), and one undo returns to the snapshot just before
        // the current file.
        assertSame(files[14], doc.work); assertTrue(doc.canRedo)
        doc.redoLast(); assertSame(files[15], doc.work)
        // A new edit after undo drops the redo future and deletes its file, files[15].
        doc.undo(); doc.replaceWork(tmp())
        assertFalse(files[15].exists()); assertFalse(doc.canRedo)
        doc.markSaved(Uri.parse("content://x/b"), "b.pdf")
        assertFalse(doc.dirty); assertEquals("b.pdf", doc.name)
        // dispose deletes the snapshot files too, down to the oldest, files[0].
        doc.dispose(); assertFalse(files[0].exists())
        // Undoing the one edit that was saved leaves a state that differs from the saved file.
        val once = Doc(null, "c.pdf", tmp(), null)
        once.replaceWork(tmp()); once.markSaved(null, null)
        // markSaved with nulls keeps the name. After undoing past the saved state, the document
        // counts as dirty again.
        once.undo(); assertTrue(once.dirty)
    }

    @Test fun openFileSortsOutNonPdfsPasswordsAndProtection() {
        val text = File(ctx.cacheDir, "t.txt").apply { writeText("hello") }
        // Content that is not a PDF fails with IllegalArgumentException instead of asking for a
        // password.
        val failed = DocSession.openFile(ctx, null, text, "t.txt", null) as OpenResult.Failed
        assertTrue(failed.error is IllegalArgumentException)
        val locked = testPdf(ctx, "l.pdf", listOf("A"), user = "u", owner = "o")
        // With no password, the result is NeedsPassword. With a wrong password, the result is
        // WrongPassword.
        assertEquals(OpenResult.NeedsPassword, DocSession.openFile(ctx, null, locked, "l.pdf", null))
        assertEquals(OpenResult.WrongPassword, DocSession.openFile(ctx, null, locked, "l.pdf", "x"))
        // Works on copies because opening with the owner password deletes the file it was given,
        // as the next lines show.
        val asUser = (DocSession.openFile(ctx, null, locked.copyTo(tmp(), true), "l.pdf", "u") as OpenResult.Ok).doc
        assertEquals("u", asUser.protection!!.userPassword); assertNull(asUser.protection!!.ownerPassword)
        // With the user password only, the owner password is unknown, and modifying stays
        // forbidden as testPdf set it.
        assertFalse(asUser.protection!!.canModify)
        val staged = locked.copyTo(tmp(), true)
        val asOwner = (DocSession.openFile(ctx, null, staged, "l.pdf", "o") as OpenResult.Ok).doc
        assertFalse(staged.exists()) // decrypted into a new working file
        assertEquals("o", asOwner.protection!!.ownerPassword); assertTrue(asOwner.protection!!.canModify)
        assertFalse(PdfOps.isEncrypted(asOwner.work))
        // Only an owner password: opens without asking.
        val ownerOnly = testPdf(ctx, "o.pdf", listOf("A"), owner = "o")
        val plain = (DocSession.openFile(ctx, null, ownerOnly, "o.pdf", null) as OpenResult.Ok).doc
        assertEquals("", plain.protection!!.userPassword)
    }

    @Test fun exportFileReappliesTheProtection() {
        val plain = testPdf(ctx, "p.pdf", listOf("A"))
        val d = Doc(null, "p.pdf", plain, null)
        // An unprotected document is exported as its working file itself, not as a copy.
        assertSame(plain, DocSession.exportFile(ctx, d))
        val locked = testPdf(ctx, "l.pdf", listOf("A", "B"), user = "u", owner = "o")
        val doc = (DocSession.openFile(ctx, null, locked, "l.pdf", "u") as OpenResult.Ok).doc
        val out = DocSession.exportFile(ctx, doc)
        assertTrue(PdfOps.isEncrypted(out))
        // Same open password and permission bits; the unknown owner password became a random one.
        PDDocument.load(out, "u").use { assertEquals(2, it.numberOfPages); assertFalse(it.currentAccessPermission.canModify()) }
    }

    @Test fun protectAndUnlockResults() {
        val plain = testPdf(ctx, "p.pdf", listOf("A"))
        // Unlocking a plain file reports NotProtected and does not use the password.
        assertEquals(PdfOps.UnlockResult.NotProtected, PdfOps.unlock(plain, "", tmp()))
        val locked = testPdf(ctx, "l.pdf", listOf("A"), user = "u", owner = "o")
        assertEquals(PdfOps.UnlockResult.WrongPassword, PdfOps.unlock(locked, "x", tmp()))
        assertEquals(PdfOps.UnlockResult.NeedOwner, PdfOps.unlock(locked, "u", tmp())) // modify is not allowed
        val out = tmp()
        assertEquals(PdfOps.UnlockResult.Ok, PdfOps.unlock(locked, "o", out))
        assertFalse(PdfOps.isEncrypted(out))
    }

    @Test fun infoAttachmentsAndFlatten() {
        val f = testPdf(ctx, "i.pdf", listOf("A"), title = "Old")
        // The third value is only a blank, and it reads back as empty.
        val info = PdfOps.setInfo(ctx, f, "New", "Ann", " ", "k1")
        assertEquals(listOf("New", "Ann", "", "k1"), PdfOps.readInfo(info))
        PDDocument.load(info).use { assertEquals("UCA PDF Editor", it.documentInformation.producer) }
        val note = File(ctx.cacheDir, "note.txt").apply { writeText("one") }
        val once = PdfOps.attach(ctx, info, Uri.fromFile(note), "note.txt", "text/plain")
        note.writeText("two, longer")
        // Attaching the same name again replaces the earlier file rather than adding a second one.
        // Here no MIME type is given.
        val twice = PdfOps.attach(ctx, once, Uri.fromFile(note), "note.txt", null)
        assertEquals(listOf("note.txt"), PdfOps.listAttachments(twice))
        PDDocument.load(twice).use {
            val spec = it.documentCatalog.names.embeddedFiles.names["note.txt"]!!
            assertEquals("two, longer", String(spec.embeddedFile.toByteArray()))
        }
        // A PDF without a form gives null instead of a new file.
        assertNull(PdfOps.flattenForms(ctx, f))
        val flat = PdfOps.flattenForms(ctx, testPdf(ctx, "f.pdf", listOf("A"), form = true))!!
        PDDocument.load(flat).use { assertTrue(it.documentCatalog.acroForm.fields.isEmpty()) }
    }

    @Test fun searchIsTrimmedCaseInsensitiveAndNonOverlapping() = runBlocking {
        val f = testPdf(ctx, "s.pdf", listOf("Hello hello HELLO", "aaaa"))
        val done = mutableListOf<Int>()
        val index = TextIndex(f)
        // The padded upper-case query still finds the mixed-case words. The callback is called
        // with each page index in order, here 0 and 1 for two pages.
        val hits = index.search("  HELLO ", 2) { done += it }
        assertEquals(listOf(0, 1), done)
        // The coordinates are fractions of the page, so x1 never goes past 1.
        assertEquals(3, hits.size); assertTrue(hits.all { it.page == 0 && it.x0 < it.x1 && it.y0 < it.y1 && it.x1 <= 1f })
        assertEquals(hits.sortedBy { it.x0 }, hits)
        // "aaaa" holds two non-overlapping "aa" matches, where overlapping matches would give
        // three.
        assertEquals(listOf(1, 1), index.search("aa", 2).map { it.page })
        // A query that is blank after trimming finds nothing.
        assertTrue(index.search(" ", 2).isEmpty())
    }
}
