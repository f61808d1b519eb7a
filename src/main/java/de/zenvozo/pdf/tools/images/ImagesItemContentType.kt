package de.zenvozo.pdf.tools.images

/** Inhaltstyp fuer itemsIndexed: immer null. */
internal class ImagesItemContentType(private val items: List<ImageItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an index outside the list.
        items[i]
        return null
    }
}
