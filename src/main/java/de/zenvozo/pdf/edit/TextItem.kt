package de.zenvozo.pdf.edit

/** Geänderter Text: Fläche über [rect] abdecken, dann dieser neue Text oben drauf. */
data class TextItem(
    override val id: Long,
    override val page: Int,
    val rect: RectN,
    val text: String,
    val sizePt: Float,
    val color: Int,
    val bold: Boolean = false,
    val align: Int = 0,
    val cover: Int? = null,             // Deckfarbe (optional)
) : Item() {
    override val boxed get() = true
    override fun bounds(aspect: Float): RectN = rect.norm()
    override fun moved(du: Float, dv: Float) = copy(rect = rect.offset(du, dv))
}
