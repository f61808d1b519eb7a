package de.zenvozo.pdf.edit

/**
 * Freies Bild, Unterschrift, Stempel o. Ä. Die Bitmap liegt unter [key]
 * in [ImageBank].
 */
data class ImageItem(
    override val id: Long,
    override val page: Int,
    val rect: RectN,
    val key: String,
    val kind: ImageKind,
    val rotation: Float = 0f,
    val opacity: Float = 1f
) : Item() {

    /**
     * The aspect argument is not used here.
     */
    override fun bounds(aspect: Float) = rect.norm()
    override val boxed = true
    /**
     * Only the rect moves; rotation and opacity stay unchanged.
     */
    override fun moved(du: Float, dv: Float) = copy(rect = rect.offset(du, dv))
}
