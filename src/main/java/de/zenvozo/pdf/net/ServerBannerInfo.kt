package de.zenvozo.pdf.net

/**
 * Server-steered info banner. key changes whenever the content does.
 */
data class ServerBannerInfo(val title: String, val body: String, val url: String) {
    /**
     * Separators keep title "ab" with body "c" apart from "a" with "bc".
     */
    val key: String get() = (title + "\n" + body + "\n" + url).hashCode().toString()
}
