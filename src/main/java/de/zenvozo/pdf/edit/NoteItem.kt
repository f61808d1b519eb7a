package de.zenvozo.pdf.edit

/** A sticky-note comment placed on a page. */
data class NoteItem(
    override val id: Long,
    override val page: Int,
    val u: Float, val v: Float,
    val text: String,
    val color: Int,
) : Item() {
    // The note is a square 0.045 page widths on a side.
    override fun bounds(aspect: Float): RectN = RectN(u, v, u + 0.045f, v + 0.045f * aspect)
    /**
     * Only the top-left corner moves; the size stays fixed.
     */
    override fun moved(du: Float, dv: Float) = copy(u = u + du, v = v + dv)
}
