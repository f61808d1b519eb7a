/*
 * Splits text into lines that fit maxWidth by the caller's width function, wrapping each
 * newline-separated paragraph greedily word by word; an empty paragraph gives one empty line.
 */
package de.zenvozo.pdf.edit

/** Word-Wrap auf eine Breite (UI-frei, testbar). Hält Zeilenumbrüche des Originals. */
internal object TextLayout {
    const val LINE = 1.25f

    fun wrap(text: String, maxWidth: Float, width: (String) -> Float): List<String> {
        val result = mutableListOf<String>()
        for (para in text.split('\n')) {
            if (para.isEmpty()) { result.add(""); continue }
            var line = StringBuilder()
            for (word in para.split(' ')) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // An empty line always takes the word, even if too wide, so such a word is split
                // below.
                if (width(candidate) <= maxWidth || line.isEmpty()) {
                    if (line.isEmpty() && width(word) > maxWidth) {              // sehr lange Wörter hart umbrechen
                        var piece = StringBuilder()
                        for (ch in word) {
                            // Emits the piece before an overflowing character; a piece keeps at
                            // least one character, so a single over-wide character still advances.
                            if (width("$piece$ch") > maxWidth && piece.isNotEmpty()) { result.add(piece.toString()); piece = StringBuilder() }
                            piece.append(ch)
                        }
                        line = piece
                    } else {
                        line = StringBuilder(candidate)
                    }
                } else {
                    result.add(line.toString())
                    line = StringBuilder(word)
                }
            }
            result.add(line.toString())
        }
        return result
    }
}
