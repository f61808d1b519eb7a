package de.zenvozo.pdf.settings

/** Maps a list index to the key of the item at that position. */
class InboxThreadKeyAtIndex(val key: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
