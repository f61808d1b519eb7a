/*
 * Tests of PageRanges: text uses one-based pages, output uses zero-based indexes, and an open end
 * runs to the last page ("7-" over 8 pages gives [6, 7]). A reversed range counts down.
 */
package de.zenvozo.pdf.tools

import de.zenvozo.pdf.pdf.PageRanges
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The page-range rules the split screen rests on. */
class PageRangesTest {
    @Test fun groupsFromCommasSemicolonsOpenEndsAndReversedRanges() {
        assertEquals(listOf(listOf(0, 1, 2), listOf(4), listOf(6, 7)), PageRanges.parseGroups("1-3,5;7-", 8))
        assertEquals(listOf(listOf(0, 1), listOf(4, 3, 2)), PageRanges.parseGroups(" -2 ; 5 – 3 ,", 5))
        assertEquals(listOf((0..3).toList(), (0..3).toList(), (0..3).toList()), PageRanges.parseGroups("all,*,-", 4))
        // parse merges the groups into one list and keeps each page once, in first-seen order.
        assertEquals(listOf(0, 1, 2), PageRanges.parse("1-3,2", 4))
    }

    @Test fun badInputIsRejected() {
        for (bad in listOf("9", "0", "x", "1-2-3", " ; , ")) assertThrows(PageRanges.ParseException::class.java) { PageRanges.parseGroups(bad, 5) }
        assertThrows(PageRanges.ParseException::class.java) { PageRanges.parseGroups("1", 0) }
    }

    @Test fun everyNAndFormat() {
        assertEquals(listOf(listOf(0, 1), listOf(2, 3), listOf(4)), PageRanges.everyN(2, 5))
        assertThrows(IllegalArgumentException::class.java) { PageRanges.everyN(0, 5) }
        // Sorted, with runs joined: 0, 1, 2 becomes 1-3 and 8 becomes 9.
        assertEquals("1-3,9", PageRanges.format(listOf(8, 0, 2, 1)))
        assertEquals("", PageRanges.format(emptyList()))
    }
}
