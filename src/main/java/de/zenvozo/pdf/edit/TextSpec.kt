package de.zenvozo.pdf.edit

/** Schreib-Einstellungen für neuen Text. */
data class TextSpec(
    val text: String,
    val size: Float,        // pt
    val color: Int,
    val bold: Boolean,
    val align: Int,
)
