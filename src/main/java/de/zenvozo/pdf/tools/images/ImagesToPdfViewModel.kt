/*
 * Holds the state of an images-to-PDF screen: the chosen images in merge order, and the page
 * options. The options live in Compose state, so the UI recomposes when they change. Each option
 * starts from its stored Prefs value, or from a default when that value is missing or unknown, and
 * is written back only when saveOptions is called. List edits silently ignore indices outside the
 * list.
 */
package de.zenvozo.pdf.tools.images

import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.scan.Margin
import de.zenvozo.pdf.scan.PageOrientation
import de.zenvozo.pdf.scan.Paper

class ImagesToPdfViewModel : ViewModel() {
    var initialized = false

    /** Selected images, in merge order. */
    val items = mutableStateListOf<ImageItem>()

    /**
     * Counter for ImageItem keys that only goes up, so a key is not handed out twice by this
     * ViewModel, even after an image is removed and picked again.
     */
    private var nextKey = 1L

    var paper by mutableStateOf(
        enumOr(Prefs.getString(K_PAPER), Paper.A4)
    )
    var orientation by mutableStateOf(
        enumOr(Prefs.getString(K_ORIENT), PageOrientation.AUTO)
    )
    var margin by mutableStateOf(
        enumOr(Prefs.getString(K_MARGIN), Margin.SMALL)
    )
    /**
     * A stored value outside 40..100 is clamped, e.g. 120 becomes 100 and 10 becomes 40; 85
     * applies when nothing is stored.
     */
    var quality by mutableIntStateOf(Prefs.getInt(K_QUALITY, 85).coerceIn(40, 100))

    /** Add picked/shared images, skipping duplicates and remembering insertion order. */
    fun add(uris: List<Uri>) {
        val app = PdfApp.instance
        for (uri in uris) {
            // Duplicates are matched by Uri equality, including against images added earlier in
            // this same call.
            if (items.any { it.uri == uri }) continue
            items.add(
                ImageItem(
                    key = nextKey++,
                    uri = uri,
                    name = runCatching { Saf.displayName(app, uri) }.getOrDefault("image")
                )
            )
        }
    }

    /**
     * Shifts an item by a signed offset, e.g. move(2, -1) puts item 2 at index 1. It does nothing
     * unless both indices are valid.
     */
    fun move(index: Int, by: Int) {
        val to = index + by
        if (index !in items.indices || to !in items.indices) return
        // Inserting at to after the removal stays in range, because the list is one shorter and to
        // was at most the last old index.
        val moved = items.removeAt(index)
        items.add(to, moved)
    }

    fun rotate(index: Int) {
        // The result of rotated() is assigned back into the slot, so the state list records a
        // change.
        if (index in items.indices) items[index] = items[index].rotated()
    }

    fun remove(index: Int) {
        if (index in items.indices) items.removeAt(index)
    }

    /** Persist the page options so next launch shows the same defaults. */
    fun saveOptions() {
        // Enums are stored by name, which is what enumOr matches against on the next launch.
        Prefs.putString(K_PAPER, paper.name)
        Prefs.putString(K_ORIENT, orientation.name)
        Prefs.putString(K_MARGIN, margin.name)
        Prefs.putInt(K_QUALITY, quality)
    }

    companion object {
        /** Largest allowed side length of an image. */
        const val MAX_SIDE = 3000

        /**
         * Changing a key makes the stored value for that option unreachable.
         */
        private const val K_PAPER = "imgPaper"
        private const val K_ORIENT = "imgOrientation"
        private const val K_MARGIN = "imgMargin"
        private const val K_QUALITY = "imgQuality"

        /** The enum constant with the given name, or [default] if there is none. */
        private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
            enumValues<E>().firstOrNull { it.name == name } ?: default
    }
}
