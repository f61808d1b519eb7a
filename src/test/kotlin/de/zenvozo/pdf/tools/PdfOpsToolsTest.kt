/*
 * Robolectric tests of PdfOps on small files made by testPdf and inheritedPdf in a temporary
 * folder. Unlock returns a result value per case, not an exception. Merge and split run in
 * runBlocking and report progress through a callback.
 */
package de.zenvozo.pdf.tools

import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.pdf.PdfOps.UnlockResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** PdfOps.protect / unlock / merge / split as the tool screens use them. */
@RunWith(RobolectricTestRunner::class)
class PdfOpsToolsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read on each use from the Robolectric application.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private fun f(name: String) = File(tmp.root, name)

    @Test fun protectAndUnlockAnswers() {
        val plain = testPdf(f("p.pdf"), 1)
        assertEquals(UnlockResult.NotProtected, PdfOps.unlock(plain, "x", f("np.pdf")))
        val open = f("open.pdf").also { PdfOps.protect(plain, it, "", "u", true, true, true) }
        // Opened with the user password, the key is 256 bits long.
        PDDocument.load(open, "u").use { assertEquals(256, it.encryption.length) }
        assertEquals(UnlockResult.Ok, PdfOps.unlock(open, "u", f("o1.pdf")))
        // The unlocked copy is plain.
        assertFalse(PdfOps.isEncrypted(f("o1.pdf")))
        // Restricted: the user password is not enough, the owner's is; a wrong one is refused.
        val strict = f("strict.pdf").also { PdfOps.protect(plain, it, "o", "u", false, true, true) }
        assertEquals(UnlockResult.NeedOwner, PdfOps.unlock(strict, "u", f("s1.pdf")))
        assertEquals(UnlockResult.WrongPassword, PdfOps.unlock(strict, "nope", f("s2.pdf")))
        assertEquals(UnlockResult.Ok, PdfOps.unlock(strict, "o", f("s3.pdf")))
        // A blank owner password becomes a random one, not the user's, so restrictions still hold.
        val randomOwner = f("r.pdf").also { PdfOps.protect(plain, it, "", "u", false, true, true) }
        assertEquals(UnlockResult.NeedOwner, PdfOps.unlock(randomOwner, "u", f("r1.pdf")))
        // No open password: opening with an empty one gives restricted user rights, which is not enough.
        val ownerOnly = f("owner.pdf").also { PdfOps.protect(plain, it, "o", "", false, true, true) }
        assertEquals(UnlockResult.WrongPassword, PdfOps.unlock(ownerOnly, "", f("w.pdf")))
    }

    @Test fun mergeKeepsOrderAndReportsSaveAsLastStep() = runBlocking {
        val steps = ArrayList<Pair<Int, Int>>()
        val out = f("m.pdf")
        PdfOps.merge(listOf(testPdf(f("a.pdf"), 2), testPdf(f("b.pdf"), 1, base = 300)), out) { d, t -> steps.add(d to t) }
        // Page widths give the order: a's pages 100 and 101, then b's page at base 300.
        assertEquals(listOf(100, 101, 300), widths(out))
        // Progress is reported as (done, total) pairs, ending at 3 of 3.
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), steps)
    }

    @Test fun splitWritesOneFilePerGroupWithInheritedBoxes() = runBlocking {
        // Groups are zero-based page indexes, and the first group reverses pages 2 and 1.
        val parts = PdfOps.split(ctx, inheritedPdf(f("i.pdf")), listOf(listOf(1, 0), listOf(1)), { _, _ -> })
        assertEquals(2, parts.size)
        PDDocument.load(parts[0]).use { d ->
            assertEquals(listOf(90, 90), d.pages.map { it.rotation })
            assertEquals(listOf(300f, 300f), d.pages.map { it.mediaBox.width })
        }
        // The second group yields a one-page file.
        assertEquals(1, PdfOps.pageCount(parts[1]))
    }
}
