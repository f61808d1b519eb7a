/*
 * Extracts a PDF's text one page at a time into lines of glyph boxes scaled into page-normalized
 * coordinates, and caches them by page index. It then serves those lines to case-insensitive
 * search and to point hit tests. Search and the overload that takes a document share one cache,
 * guarded by the object's lock. The page-only overload opens the file only when the page is not
 * cached yet.
 */
package de.zenvozo.pdf.pdf

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import java.io.StringWriter
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.ensureActive

/** In-memory text extraction per page with glyph-level geometry. */
class TextIndex(private val file: File) {

    /**
     * Keyed by zero-based page index and never evicted; a page whose extraction threw keeps
     * whatever lines were collected before the failure, possibly none.
     */
    private val pages = HashMap<Int, List<TextLine>>()

    /** Extract (and cache) the lines of [page] using an already-open [doc]. */
    @Synchronized fun lines(doc: PDDocument, page: Int): List<TextLine> =
        pages.getOrPut(page) { extract(doc, page) }

    /** Returns the cached lines of [page], loading the document if they are not cached yet. */
    fun lines(page: Int): List<TextLine> =
        synchronized(this) { pages[page] } ?: PdfOps.load(file).use { doc -> lines(doc, page) }

    private fun extract(doc: PDDocument, page: Int): List<TextLine> {
        // The dw and dh of this geometry are the divisors that turn glyph coordinates into
        // normalized ones.
        val g = PdfOps.geomOf(doc.getPage(page)!!)
        val out = mutableListOf<TextLine>()
        val stripper = object : PDFTextStripper() {
            override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
                if (textPositions.isEmpty()) return
                val glyphs = textPositions.map { tp ->
                    val size = max(tp.fontSizeInPt, tp.height)
                    // approximate glyph box in PDF user space, then normalize
                    val x = tp.x
                    // With font size 10 and height 7 the box top is 7.2 above tp.y and its bottom
                    // 2.2 below it.
                    val topY = tp.y - max(tp.height, size * 0.72f)
                    val botY = tp.y + size * 0.22f
                    // A glyph with no unicode gets an empty ch, so it adds nothing to the text
                    // that search matches against.
                    GlyphBox(tp.unicode ?: "", x / g.dw, topY / g.dh, (x + tp.width) / g.dw, botY / g.dh, size)
                }
                // Bold is judged only from the first glyph's font name, ignoring case.
                val bold = textPositions.firstOrNull()?.font?.name?.contains("Bold", true) == true
                out.add(TextLine(page, text, glyphs, bold))
            }
        }
        stripper.sortByPosition = true
        // The stripper counts pages from 1, while this index counts from 0.
        stripper.startPage = page + 1; stripper.endPage = page + 1
        // Extraction errors are swallowed here, so the caller receives only the lines gathered so
        // far.
        runCatching { stripper.writeText(doc, StringWriter()) }
        return out
    }

    suspend fun search(query: String, pageCount: Int, onProgress: (Int) -> Unit = {}): List<SearchHit> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        PdfOps.load(file).use { doc ->
            for (i in 0 until pageCount) {
                coroutineContext.ensureActive() // cancelable long-running operation
                for (line in lines(doc, i)) {
                    // Matching runs on the joined glyph characters, not on line.text, so that
                    // match offsets can be mapped back to glyphs.
                    val text = line.glyphs.joinToString("") { it.ch }.lowercase()
                    var from = 0
                    while (true) {
                        val idx = text.indexOf(q, from)
                        if (idx < 0) break
                        // map match range to glyph indices (approx: per-char)
                        var g0 = -1; var g1 = -1; var off = 0
                        line.glyphs.forEachIndexed { glyphIdx, gl ->
                            val seg = gl.ch.length
                            // Example: glyphs "a","bc","d" and query "cd" give idx 2 and offsets
                            // 0,1,3, so g0 is 1 and g1 is 2.
                            if (g0 < 0 && off + seg > idx) g0 = glyphIdx
                            if (off < idx + q.length) g1 = glyphIdx
                            off += seg
                        }
                        if (g0 >= 0 && g1 >= g0) {
                            val seg = line.glyphs.subList(g0, g1 + 1)
                            hits.add(SearchHit(i, seg.minOf { it.x0 }, seg.minOf { it.y0 }, seg.maxOf { it.x1 }, seg.maxOf { it.y1 }))
                        }
                        // Skipping past the whole match keeps hits from overlapping: "aa" in
                        // "aaaa" hits at 0 and 2.
                        from = idx + maxOf(1, q.length)
                    }
                }
                // Reported after each finished page, with its zero-based index.
                onProgress(i)
            }
        }
        return hits
    }

    /** Hit test: the line containing the normalized coordinates, nearest by vertical center. */
    fun lineAt(page: Int, u: Float, v: Float): TextLine? =
        runCatching { lines(page) }.getOrDefault(emptyList())
            .filter { u in (it.x0 - 0.01f)..(it.x1 + 0.01f) && v in (it.y0 - 0.006f)..(it.y1 + 0.006f) }
            .minByOrNull { abs(v - (it.y0 + it.y1) / 2f).coerceAtMost(1f) }
}
