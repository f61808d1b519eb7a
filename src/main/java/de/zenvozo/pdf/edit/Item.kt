package de.zenvozo.pdf.edit

/**
 * Abstraktion über ein in eine [de.zenvozo.pdf.edit.EditorState] abgelegtes Bearbeitungsobjekt.
 * Jedes Item hat eine ID und den Index der Seite, auf der es abgelegt ist.
 */
sealed class Item {
    abstract val id: Long
    abstract val page: Int
    abstract fun bounds(aspect: Float): RectN
    /**
     * Returns a new item; the receiver is left unchanged.
     */
    abstract fun moved(du: Float, dv: Float): Item
    /**
     * False unless overridden; ImageItem returns true.
     */
    open val boxed: Boolean get() = false
}
