package de.zenvozo.pdf.edit

/** Schriftgrößen-Layout für einen Stempel (UI-frei, testbar). Ein- oder zweizeilig;
 *  die Hauptzeile wird auf BREITE und auf 46 % (mit Unterzeile) bzw. 62 % der Höhe begrenzt. */
internal object StampLayout {
    /** @param measure misst die Textbreite bei der Referenzgröße 100. */
    fun layout(
        main: String,
        sub: String,
        w: Float,
        h: Float,
        measure: (String, Float) -> Float,
    ): Metrics {
        val hasSub = sub.isNotEmpty()
        val mainCap = if (hasSub) h * 0.46f else h * 0.62f
        val mainUnit = measure(main, 100f).coerceAtLeast(1f) / 100f
        val mainSize = minOf(mainCap, (w * 0.86f) / mainUnit)
        if (!hasSub) {
            return Metrics(mainSize, h / 2 + mainSize * 0.36f, 0f, 0f)
        }
        val subCap = h * 0.22f
        val subUnit = measure(sub, 100f).coerceAtLeast(1f) / 100f
        val subSize = minOf(subCap, (w * 0.86f) / subUnit)
        val band = h * 0.06f
        val hh = mainSize * 0.72f + band + subSize * 0.72f
        val top = (h - hh) / 2
        return Metrics(mainSize, top + mainSize * 0.72f, subSize, top + mainSize * 0.72f + band + subSize * 0.72f)
    }

    data class Metrics(val mainSize: Float, val mainBaseline: Float, val subSize: Float, val subBaseline: Float)
}
