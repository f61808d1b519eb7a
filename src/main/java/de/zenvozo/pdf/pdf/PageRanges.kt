package de.zenvozo.pdf.pdf

/**
 * Parsing and formatting of page-range input strings.
 *
 * The grammar is comma- or semicolon-separated 1-based page numbers and ranges such as
 * `1-5` or `9-`. Both ends of a range are optional, `all` or `*` means every page, and
 * any page outside `1..pageCount` is rejected with a [ParseException].
 */
object PageRanges {

    /**
     * The 0-based pages in input order, one group per comma- or semicolon-separated part.
     *
     * Blank parts are skipped; input with no non-blank part is rejected.
     */
    fun parseGroups(text: String, pageCount: Int): List<List<Int>> {
        // Rejected up front so that "all" or an open range never yields an empty group.
        if (pageCount <= 0) throw ParseException("empty document")
        val groups = text.split(',', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { parsePart(it, pageCount) }
        if (groups.isEmpty()) throw ParseException("no pages")
        return groups
    }

    /**
     * All pages flattened into one ordered, de-duplicated list.
     */
    fun parse(text: String, pageCount: Int): List<Int> =
        parseGroups(text, pageCount).flatten().distinct()

    private fun parsePart(p: String, n: Int): List<Int> {
        // Spaces and en or em dashes are normalised first, so "3 – 7" reads as "3-7" before the
        // dash test below.
        val part = p.replace(" ", "")
            .replace('\u2013', '-')  // en dash
            .replace('\u2014', '-')  // em dash
        if (part.equals("all", true) || part == "*") return (0 until n).toList()
        if ('-' !in part) return listOf(parsePartNum(n, part) - 1)
        // Only the first dash splits, so "1-2-3" leaves "2-3" as the end and fails as not a
        // number; a lone "-" means every page.
        val (a, b) = part.split('-', limit = 2)
        val start = if (a.isEmpty()) 1 else parsePartNum(n, a)
        val end = if (b.isEmpty()) n else parsePartNum(n, b)
        // A reversed range keeps its direction: "5-3" gives indices 4, 3, 2.
        return if (start <= end) (start..end).map { it - 1 }
        else (start downTo end).map { it - 1 }
    }

    private fun parsePartNum(n: Int, s: String): Int {
        val v = s.toIntOrNull() ?: throw ParseException("not a number: $s")
        if (v !in 1..n) throw ParseException("page $v is outside 1-$n")
        return v
    }

    /** `everyN(2, 5)` -> `[[0,1],[2,3],[4]]` */
    fun everyN(n: Int, pageCount: Int): List<List<Int>> {
        require(n >= 1) { "n must be at least 1" }
        return (0 until pageCount).chunked(n)
    }

    /**
     * Format 0-based page indices as a compact 1-based range string, e.g. `1-3,5,7-9`.
     */
    fun format(pages: Collection<Int>): String {
        // The sorted set drops duplicates and input order, so [8,0,2,1] formats as "1-3,9".
        val sorted = pages.toSortedSet().toList()
        if (sorted.isEmpty()) return ""
        val sb = StringBuilder()
        var start = sorted[0]
        var prev = sorted[0]
        for (i in 1 until sorted.size) {
            val p = sorted[i]
            // A gap closes the current run and starts a new one at p.
            if (p != prev + 1) { flush(sb, start, prev); start = p }
            prev = p
        }
        flush(sb, start, prev)
        return sb.toString()
    }

    private fun flush(sb: StringBuilder, start: Int, end: Int) {
        if (sb.isNotEmpty()) sb.append(',')
        sb.append(start + 1)
        if (end > start) sb.append('-').append(end + 1)
    }

    class ParseException(msg: String) : IllegalArgumentException(msg)
}
