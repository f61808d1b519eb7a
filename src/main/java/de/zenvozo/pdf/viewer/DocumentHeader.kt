/*
 * Draws a two-line header: the document name, cut to one line with an ellipsis, and, once a page
 * source exists, a page counter that also marks unsaved changes. Tapping the counter sets the goTo
 * flag for whichever code observes it.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import de.zenvozo.pdf.R
import kotlin.ranges.coerceAtMost

class DocumentHeader(
    private val doc: Doc,

    private val renderer: MutableState<PageSource?>,

    private val currentPage: State<Int>,

    private val goTo: MutableState<Boolean>

) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                doc.name,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Until a renderer is set only the name shows, because the page count comes from the
            // renderer.
            val source = renderer.value
            if (source != null) {
                // Turns the zero-based current page into a one-based number capped at pageCount:
                // with 5 pages, index 4 shows 5 of 5, and index 7 also shows 5.
                val label = stringResource(
                    R.string.page_n_of, (currentPage.value + 1).coerceAtMost(source.pageCount),
                    source.pageCount
                ) + if (doc.dirty) " · ${stringResource(R.string.vw_unsaved)}" else ""
                Text(
                    label,
                    modifier = Modifier.clickable { goTo.value = true },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
