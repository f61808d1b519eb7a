package de.zenvozo.pdf.edit

import android.graphics.Bitmap

/**
 * Prozessweite In-Memory-Bank für decodierte Bilder. Ein [ImageItem] hält nur
 * einen Schlüssel; die Bitmap liegt hier.
 */
object ImageBank {
    private val map = HashMap<String, Bitmap>()

    /**
     * Every access holds the object lock, so threads do not race on the HashMap.
     */
    @Synchronized
    fun put(bmp: Bitmap): String {
        val key = "img${newId()}"
        map[key] = bmp
        return key
    }

    @Synchronized
    fun get(key: String): Bitmap? = map[key]

    /**
     * Afterwards get returns null for every key that items still hold.
     */
    @Synchronized
    fun clear() = map.clear()
}
