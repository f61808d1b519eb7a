/*
 * Supplies the viewer's top bar actions, which depend on whether search results exist. With hits,
 * it shows a one-based position counter and previous/next buttons that move hitIndex cyclically
 * and launch scrollToHit in the given scope. Without hits, a single search button passes the
 * shared state holders to runSearch. All search state lives in the Compose state objects passed
 * in, so the bar redraws whenever they change.
 */
package de.zenvozo.pdf.viewer

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.SearchHit
import de.zenvozo.pdf.pdf.TextIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TopBarActions(
    private val scope: CoroutineScope,

    private val listState: LazyListState, 

    private val textIndex: TextIndex,

    private val toast: (String) -> Unit, 

    private val context: Context,

    private val hits: MutableState<List<SearchHit>>,

    private val hitIndex: MutableIntState,

    private val renderer: MutableState<PageSource?>,

    private val searchJob: MutableState<Job?>,

    private val searching: MutableState<Boolean>,

    private val query: MutableState<String>

) {
    @Composable
    fun RowScope.Content() {
        // A non-empty list keeps the size used as a modulus below above zero while these buttons
        // are shown.
        if (hits.value.isNotEmpty()) {
            Text(
                "${hitIndex.intValue + 1}/${hits.value.size}",
                style = MaterialTheme.typography.labelMedium
            )
            // The remembered lambda reads the state when clicked, so it uses the current index and
            // list. With 3 hits at index 0, (0 - 1 + 3) % 3 gives 2.
            IconButton(onClick = remember(scope, listState) {
                {
                    // step back, wrapping from the first hit to the last
                    hitIndex.intValue = (hitIndex.intValue - 1 + hits.value.size) % hits.value.size
                    scope.launch { scrollToHit(listState, hits, hitIndex) }
                    Unit
                }
            }, content = {
                Icon(painterResource(R.drawable.twotone_chevron_left_24), stringResource(
                    R.string.vw_prev_hit))
            })
            IconButton(onClick = remember(scope, listState) {
                {
                    // Stepping forward wraps the other way: with 3 hits, index 2 becomes (2 + 1) %
                    // 3 = 0.
                    hitIndex.intValue = (hitIndex.intValue + 1) % hits.value.size
                    scope.launch { scrollToHit(listState, hits, hitIndex) }
                    Unit
                }
            }, content = {
                Icon(painterResource(R.drawable.twotone_chevron_right_24), stringResource(
                    R.string.vw_next_hit))
            })
        } else {
            // With no hits, the bar offers to start a search, handing runSearch the shared state
            // holders, including hits and hitIndex. The button is disabled while the query is
            // blank or a search is flagged as running.
            IconButton(
                onClick = remember(scope, textIndex, toast, context, listState) {
                    {
                        runSearch(
                            scope, renderer, searchJob, searching, toast,
                            context, listState, textIndex, query,
                            hits, hitIndex
                        )
                        Unit
                    }
                }, enabled = !(query.value.isBlank() || searching.value), content = {
                    Icon(painterResource(R.drawable.twotone_search_24), stringResource(
                        R.string.vw_search))
                })
        }
    }
}
