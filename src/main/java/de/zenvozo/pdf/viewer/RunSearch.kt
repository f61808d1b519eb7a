/*
 * Runs a text search over the current page source in the background and publishes the result into
 * the viewer's Compose state. Any earlier search job is cancelled first. The searching flag is
 * raised before launch and lowered in finally. The lookup runs on the IO dispatcher, while the
 * state updates happen in the caller's scope.
 */
package de.zenvozo.pdf.viewer

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.SearchHit
import de.zenvozo.pdf.pdf.TextIndex
import de.zenvozo.pdf.ui.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Searches the working file for the query; hits go to [hits], the first one is scrolled to. */
internal fun runSearch(
    scope: CoroutineScope,
    renderer: MutableState<PageSource?>,
    searchJob: MutableState<Job?>,
    searching: MutableState<Boolean>,
    toast: (String) -> Unit,
    context: Context,
    listState: LazyListState,
    textIndex: TextIndex,
    query: MutableState<String>,
    hits: MutableState<List<SearchHit>>,
    hitIndex: MutableIntState,
) {
    // The page count comes from the renderer; without one there is nothing to search.
    val src = renderer.value ?: return
    // Cancelling first keeps an older, slower search from overwriting this query's hits.
    searchJob.value?.cancel()
    searching.value = true
    searchJob.value = scope.launch {
        try {
            val found = withContext(Dispatchers.IO) { searchQuery(textIndex, src, query) }
            // The index is reset before the list changes, so it never points past the new hits.
            hitIndex.intValue = 0
            hits.value = found
            if (found.isEmpty()) toast(context.getString(R.string.vw_no_results))
            else scrollToHit(listState, hits, hitIndex)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled search ends quietly instead of raising a toast.
            throw e
        } catch (t: Throwable) {
            toast(t.userMessage())
        } finally {
            searching.value = false
        }
    }
}
