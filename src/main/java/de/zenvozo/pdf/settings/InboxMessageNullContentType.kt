package de.zenvozo.pdf.settings

/** Content type used when the list items declare none. */
object InboxMessageNullContentType : Function1<Any, Void?> {
    /**
     * Ignores the item and returns null, so every item gets the same content type.
     */
    override fun invoke(item: Any): Void? {
        return null
    }
}
