/*
 * Adapts a per-party content-type function to the index-based form lazy lists use.
 */
package de.zenvozo.pdf.templates

class CustomersItemsContentType(
	val contentType: Function1<Party, Any?>,
	val items: List<Party>,
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items.get(index))
	}
}
