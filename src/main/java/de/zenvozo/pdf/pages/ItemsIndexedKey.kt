/*
 * Computes a grid item's key from its index and the item itself.
 */
package de.zenvozo.pdf.pages

private class ItemsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any>): (Int) -> Any {
	override fun invoke(i: Int) = key(i, items[i])
}
