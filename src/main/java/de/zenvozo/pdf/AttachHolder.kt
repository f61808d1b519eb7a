package de.zenvozo.pdf

/**
 * Holds the callback that requests an attachment, if one is set.
 */
object AttachHolder {
    /**
     * Null means nothing is registered; callers must check before invoking it.
     */
    var request: (() -> Unit)? = null
}
