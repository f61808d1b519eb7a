/*
 * Holds the four filter mode strings and maps any unknown mode to enhance.
 */
package de.zenvozo.pdf.scan

/** Bildfilter-Modi. */
object ScanFilter {
    const val ORIGINAL = "original"
    const val ENHANCE = "enhance"
    const val GRAY = "gray"
    const val BW = "bw"
    val all = listOf(ORIGINAL, ENHANCE, GRAY, BW)

    /**
     * Membership is checked against all, so an unlisted string like "sepia" yields ENHANCE.
     */
    fun valid(s: String): String = if (s in all) s else ENHANCE
}
