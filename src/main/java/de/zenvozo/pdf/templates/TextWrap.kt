/*
 * Word-wraps text into lines no wider than `maxWidth`, as judged by the caller's `measure`
 * function. Line endings are normalized, tabs become spaces and the text is split into paragraphs.
 * A blank paragraph gives one empty line. Each word joins the current line while it fits; a word
 * wider than a whole line is cut into pieces by code point. Trailing empty lines are dropped, but
 * at least one line is always returned.
 */
package de.zenvozo.pdf.templates

/**
 * Greedy word-wrap that is robust to strings with no spaces.
 */
object TextWrap {

    /** Greedy wrap by words; hard-breaks a single over-long token. */
    fun wrap(text: String, maxWidth: Float, measure: (String) -> Float): List<String> {
        val out = mutableListOf<String>()
        // "\r\n" is replaced before a lone '\r', so a Windows line ending makes one break, not
        // two.
        for (paragraph in text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ').split('\n')) {
            if (paragraph.isBlank()) {
                out.add("")
                continue
            }
            var line = StringBuilder()
            // Dropping empty pieces collapses runs of spaces.
            for (word in paragraph.split(' ').filter { it.isNotEmpty() }) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (measure(candidate) <= maxWidth) {
                    line = StringBuilder(candidate)
                    continue
                }
                if (line.isNotEmpty()) {
                    out.add(line.toString())
                    line = StringBuilder()
                }
                if (measure(word) <= maxWidth) {
                    line.append(word)
                } else {
                    var chunk = StringBuilder()
                    var i = 0
                    // Stepping by code point keeps surrogate pairs together. The
                    // `chunk.isNotEmpty()` check puts at least one character on each line, even
                    // when that character alone is wider than `maxWidth`.
                    while (i < word.length) {
                        val cp = word.codePointAt(i)
                        val ch = String(Character.toChars(cp))
                        if (chunk.isNotEmpty() && measure(chunk.toString() + ch) > maxWidth) {
                            out.add(chunk.toString())
                            chunk = StringBuilder()
                        }
                        chunk.append(ch)
                        i += Character.charCount(cp)
                    }
                    // The last piece stays open as the current line, so the next word may join it.
                    line = chunk
                }
            }
            if (line.isNotEmpty()) out.add(line.toString())
        }
        // For "a\n\n" the list ["a", "", ""] shrinks to ["a"]; empty input keeps its single "".
        while (out.size > 1 && out.last().isEmpty()) out.removeAt(out.size - 1)
        return out
    }
}
