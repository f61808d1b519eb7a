package de.zenvozo.pdf.scan

/** Seiten- und Bildmaße in PDF-Punkten (72/Zoll). */
data class PageLayout(val pageW: Double, val pageH: Double, val x: Double, val y: Double, val w: Double, val h: Double)
