/*
 * Shows the editor's current page as a one-based number out of the total page count, cut to one
 * line with an ellipsis.
 */
package de.zenvozo.pdf.edit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import de.zenvozo.pdf.R

internal class PageCountLabel(
    private val state: EditorState,
) {
    @Composable
    operator fun invoke() {
        // page is zero-based, so page 0 of 5 shows as 1 of 5.
        Text(
            text = stringResource(
                R.string.page_n_of, state.page + 1, state.pageCount,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
