package de.zenvozo.pdf.tools.images

import android.net.Uri

/** An image item. [rotation] advances in 90° steps. */
class ImageItem(
    val key: Long,
    val uri: Uri,
    val name: String,
    val rotation: Int = 0,
) {
    /**
     * Returns a new item turned 90° further; 270 wraps to 0.
     */
    fun rotated(): ImageItem = ImageItem(key, uri, name, (rotation + 90) % 360)
}
