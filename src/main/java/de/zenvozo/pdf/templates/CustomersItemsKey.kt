/*
 * Turns a per-party key function into an index-based key lookup.
 */
package de.zenvozo.pdf.templates

class CustomersItemsKey(
	val key: Function1<Party, Any>,
	val items: List<Party>,
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any {
		return key.invoke(items.get(index))
	}
}
