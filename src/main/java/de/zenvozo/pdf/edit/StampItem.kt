/*
 * Defines a stamp item whose bounds and moves both act on its rectangle.
 */
package de.zenvozo.pdf.edit

/** Stempel mit Text und Untertext. */
data class StampItem(
    override val id: Long,
    override val page: Int,
    val rect: RectN,
    val text: String,
    val sub: String,
    val color: Int,       // Stempelfarbe 0xAARRGGBB
    val rotation: Float = 0f,
) : Item() {
    override val boxed get() = true
    /**
     * norm sorts the corners, so bounds hold whatever corner order rect was built with.
     */
    override fun bounds(aspect: Float) = rect.norm()
    override fun moved(du: Float, dv: Float) = copy(rect = rect.offset(du, dv))
}
