/*
 * Shows an extended floating action button that asks the caller to annotate the current page. It
 * is hidden while search is open or when the document's protection forbids annotating.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ViewerScreenAnnotateButton(
    doc: Doc,
    onEdit: (Int, String) -> Unit,
    searchOpen: MutableState<Boolean>,
    currentPageState: State<Int>,
) {
    // A document with null protection counts as annotatable.
    if (!searchOpen.value && (doc.protection?.canAnnotate ?: true)) {
        // The page index is read at click time, so the callback gets whichever page is current
        // when tapped.
        ExtendedFloatingActionButton(
            text = { Text("Annotieren") },
            icon = { Icon(Icons.Default.Edit, null) },
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            onClick = { onEdit(currentPageState.value, "annotate") },
        )
    }
}
