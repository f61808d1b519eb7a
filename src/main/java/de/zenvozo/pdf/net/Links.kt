/*
 * Holds the app's product links; defaults() builds site, privacy, data-deletion and legal links by
 * appending fixed paths to the API origin, while the store link is fixed.
 */
package de.zenvozo.pdf.net

/**
 * Product links. Defaults are derived from the API origin.
 */
data class Links(
    val site: String,
    val privacy: String,
    val deleteData: String,
    val legal: String,
    val play: String,
) {
    companion object {
        fun defaults(): Links {
            // Read on every call, so the defaults follow the current API origin.
            val origin = Api.origin
            return Links(
                site = origin,
                privacy = "$origin/privacy",
                deleteData = "$origin/delete",
                legal = "$origin/legal",
                play = "https://play.google.com/store/apps/details?id=de.zenvozo.pdf",
            )
        }
    }
}
