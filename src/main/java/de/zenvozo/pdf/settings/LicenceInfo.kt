package de.zenvozo.pdf.settings

/** One licence entry. */
data class LicenceInfo(
    val name: String,
    val licence: String,
    val copyright: String,
    val url: String,
    val file: String,
    val notice: String = "",
)
