/*
 * Builds a PDF whose page attributes are inherited, runs PdfOps.editPages with a reordered,
 * rotated, duplicated and blank-extended page list, and reloads the output. It checks rotations,
 * sizes, that each page holds its own media box and resources, and that a duplicated page is a
 * separate object.
 */
package de.zenvozo.pdf.pages

import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.tools.inheritedPdf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** PdfOps.editPages, which the organiser's Apply writes through. */
@RunWith(RobolectricTestRunner::class)
class EditPagesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun keepsInheritedAttributesNormalisesRotationAndCopiesDuplicates() = runBlocking {
        val src = inheritedPdf(File(tmp.root, "in.pdf"))
        // Specs list the output pages in order with zero-based source indexes. Since the untouched
        // copy ends at 90, source page 2 starts at 90, so 90 + 90 = 180, and page 1 gives 90 - 180
        // = -90, normalised to 270.
        val specs = listOf(PageSpec.Existing(1, rotate = 90), PageSpec.Existing(0, rotate = -180), PageSpec.Existing(1), PageSpec.Blank(595.28f, 841.89f))
        val out = PdfOps.editPages(ApplicationProvider.getApplicationContext(), src, specs) { _, _ -> }
        PDDocument.load(out).use { d ->
            // The copy of page 2 starts from its own rotation, not from the turned first use.
            assertEquals(listOf(180, 270, 90, 0), d.pages.map { it.rotation })
            // The copied pages take the inherited 300-wide media box; the blank page's 595.28
            // truncates to 595.
            assertEquals(listOf(300, 300, 300, 595), d.pages.map { it.mediaBox.width.toInt() })
            // Written on each page itself, not only found through a parent node.
            for (i in 0..2) {
                assertNotNull(d.getPage(i).cosObject.getDictionaryObject(COSName.MEDIA_BOX))
                assertNotNull(d.getPage(i).cosObject.getDictionaryObject(COSName.RESOURCES))
            }
            // Pages 0 and 2 both come from source page 2 and must still be distinct dictionaries.
            assertNotSame(d.getPage(0).cosObject, d.getPage(2).cosObject)
        }
    }
}
