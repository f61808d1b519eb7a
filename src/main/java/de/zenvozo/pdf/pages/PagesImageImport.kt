/*
 * Copies each picked image into the cache as a new image page, calling step with its index and the
 * total count before each one. It then inserts the pages into the page list on the main thread and
 * marks the list changed.
 */
package de.zenvozo.pdf.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.ui.Busy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Busy.importImages(
    uris: List<Uri>,
    context: Context,
    entries: SnapshotStateList<Entry>,
    selected: SnapshotStateMap<Long, Boolean>,
    changed: MutableState<Boolean>,
) {
    val add =
        uris.mapIndexed { i, u ->
            step(i, uris.size)
            // keySeq goes up once per image, so new keys follow the order of uris.
            Entry(keySeq++, PageSpec.Image(Saf.copyToCache(context, u, "img")))
        }
    withContext(Dispatchers.Main) {
        entries.addAll(insertAt(entries, selected), add)
        touch(changed)
    }
}
