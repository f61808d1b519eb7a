/*
 * Paper sizes in PDF points: A4 is 210×297 mm, FIT has zero dimensions.
 */
package de.zenvozo.pdf.scan

enum class Paper(val w: Double, val h: Double) {
    A4(595.276, 841.890), LETTER(612.0, 792.0), FIT(0.0, 0.0)
}
