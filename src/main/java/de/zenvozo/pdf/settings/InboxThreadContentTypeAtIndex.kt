package de.zenvozo.pdf.settings

/** Maps a list index to the content type of the item at that position. */
class InboxThreadContentTypeAtIndex(val contentType: Function1<Any, Any?>, val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
