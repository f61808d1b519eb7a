package de.zenvozo.pdf

/**
 * What to do once a file has been picked.
 */
private enum class AfterOpen {
    /**
     * Top-level private, so only code in this file can use these values.
     */
    View,
    Pages,
    Sign,
    Stamp,
    Text,
    ShareLink,
}
