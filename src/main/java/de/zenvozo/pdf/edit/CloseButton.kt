/*
 * Closes the editor directly when nothing is unsaved; otherwise it sets the shared pop-up state to
 * ask about discarding the changes first.
 */
package de.zenvozo.pdf.edit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

internal class CloseButton(
    private val state: EditorState,
    private val onClose: () -> Unit,
    private val popState: MutableState<Pop?>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on state and onClose, the lambda is rebuilt only when either changes, and dirty is
        // read at click time, not at composition.
        val onClick: () -> Unit = remember(state, onClose) {
            { if (state.dirty) popState.value = Pop.Discard else onClose() }
        }
        IconButton(onClick) { Icon(Icons.Filled.Close, stringResource(R.string.close)) }
    }
}
