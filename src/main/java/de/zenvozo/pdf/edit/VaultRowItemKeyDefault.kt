package de.zenvozo.pdf.edit

/** Returns null for every item. */
object VaultRowItemKeyDefault : (Any?) -> Void? {
    /**
     * Void? can only hold null, so this can never return any other key.
     */
    override fun invoke(item: Any?): Void? = null
}
