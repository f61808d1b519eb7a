package de.zenvozo.pdf.net

/** Eine verfügbare App-Version. */
data class UpdateInfo(val version: String, val versionCode: Int, val url: String, val notes: String)
