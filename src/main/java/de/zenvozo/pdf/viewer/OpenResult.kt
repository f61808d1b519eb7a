package de.zenvozo.pdf.viewer

/** Result of opening a document. */
sealed class OpenResult {
    data class Ok(val doc: Doc) : OpenResult()
    /**
     * The empty password was tried and refused.
     */
    data object NeedsPassword : OpenResult()      // document requires an OPEN password
    data object WrongPassword : OpenResult()      // a password was given but is wrong
    /**
     * Also covers files without a %PDF header.
     */
    data class Failed(val error: Throwable) : OpenResult()
}
