package de.zenvozo.pdf.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

/** Previous / next page; shown only for documents with more than one page. */
@Composable
fun PageNav(state: EditorState) {
    if (state.pageCount < 2) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The selection belongs to the page it was made on, so it is dropped when paging.
        IconButton(onClick = { state.select(null); state.page-- }, enabled = state.page > 0) {
            Icon(Icons.Filled.ChevronLeft, stringResource(R.string.vw_prev_page))
        }
        Text("${state.page + 1} / ${state.pageCount}")
        IconButton(onClick = { state.select(null); state.page++ }, enabled = state.page < state.pageCount - 1) {
            Icon(Icons.Filled.ChevronRight, stringResource(R.string.vw_next_page))
        }
    }
}
