/*
 * Gives every grid index a null content type; an out-of-range index throws.
 */
package de.zenvozo.pdf.pages

private class ItemsIndexedContentType(private val items: List<Entry>): (Int) -> Any? {
	override fun invoke(i: Int): Any? {
		items[i]
		return null
	}
}
