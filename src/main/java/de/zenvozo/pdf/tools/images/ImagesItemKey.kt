/*
 * Turns a lazy list index into a key by passing the index and its item to key.
 */
package de.zenvozo.pdf.tools.images

/** Key-Funktion fuer itemsIndexed. */
internal class ImagesItemKey(
    private val key: (Int, ImageItem) -> Any,
    private val items: List<ImageItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
