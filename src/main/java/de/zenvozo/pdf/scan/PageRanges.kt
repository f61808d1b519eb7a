package de.zenvozo.pdf.scan

/**
 * Parser für Seitenbereiche wie "1-3, 5, 7-9" (1-basiert, wie es der
 * Nutzer sieht). Liefert sortierte, duplikatfreie 0-basierte Seitenindizes,
 * oder null, wenn der Text leer ist, nicht passt oder eine Seite außerhalb
 * von 1..count liegt. Fehlt ein Bereichsende, gilt 1 bzw. count.
 */
object PageRanges {
    fun parse(text: String, count: Int): Set<Int>? {
        val out = sortedSetOf<Int>()
        // En and em dashes become hyphens, so "1–3" parses as a range.
        val normalised = text.replace('–', '-').replace('—', '-')
        // Spaces around dashes are dropped first, so "1 - 3" stays one token.
        val tokens = normalised.replace(Regex("\\s*-\\s*"), "-").split(Regex("[,;\\s]+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        for (t in tokens) {
            val dash = t.indexOf('-')
            if (dash < 0) {
                val n = t.toIntOrNull() ?: return null
                if (n !in 1..count) return null
                out.add(n - 1)
            } else {
                val a = t.substring(0, dash).trim().ifEmpty { "1" }.toIntOrNull() ?: return null
                // "1-2-3" fails here because "2-3" is not a number.
                val b = t.substring(dash + 1).trim().ifEmpty { "$count" }.toIntOrNull() ?: return null
                // A reversed range like "5-3" is rejected, and so is every page when count is 0.
                if (a !in 1..count || b !in 1..count || a > b) return null
                for (n in a..b) out.add(n - 1)
            }
        }
        return out
    }
}
