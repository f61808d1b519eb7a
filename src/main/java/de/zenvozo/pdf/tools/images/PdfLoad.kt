package de.zenvozo.pdf.tools.images

/** Lifecycle of loading the PDF into the view (or the reason it could not be). */
sealed interface PdfLoad {
    data object Idle : PdfLoad
    data object Loading : PdfLoad
    data object Ready : PdfLoad
    /** The document is password-protected. */
    data object Locked : PdfLoad
    /**
     * Only this state carries data: the message to show.
     */
    data class Failed(val message: String) : PdfLoad
}
