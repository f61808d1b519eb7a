/*
 * Provides increasing item ids and helpers that give boxed items a new box or rotation, or read
 * their rotation. Item kinds without a box are returned unchanged, and their rotation reads as
 * zero.
 */
package de.zenvozo.pdf.edit

private var lastId = System.currentTimeMillis()
fun newId(): Long = synchronized(ImageKind::class) { lastId++; lastId }

/** Box-geometry helpers for text, image and stamp items. */
fun Item.withRect(r: RectN): Item = when (this) {
    is TextItem -> copy(rect = r)
    is ImageItem -> copy(rect = r)
    is StampItem -> copy(rect = r)
    else -> this
}

fun Item.withRotation(deg: Float): Item = when (this) {
    is ImageItem -> copy(rotation = deg)
    is StampItem -> copy(rotation = deg)
    else -> this
}

val Item.rotationDeg: Float
    get() = when (this) {
        is ImageItem -> rotation
        is StampItem -> rotation
        else -> 0f
    }
