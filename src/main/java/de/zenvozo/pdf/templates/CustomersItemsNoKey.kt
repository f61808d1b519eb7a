package de.zenvozo.pdf.templates

// Yields no value for any item.
object CustomersItemsNoKey : Function1<Party?, Any?> {
	/**
	 * The argument is never read, so a null party is accepted.
	 */
	override fun invoke(party: Party?): Any? {
		return null
	}
}
