/*
 * Draws the editor's top bar actions: undo and redo buttons bound to EditorState, an overflow menu
 * and an apply button. The menu's open flag lives in the caller's menuState, and each menu item
 * only records which popup to show by setting pop. Applying is handed to editorApply together with
 * the busy, toast, document and close callbacks.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc

/** Top bar actions: undo, redo, overflow menu and apply. */
@Composable
internal fun RowScope.editorTopBarActions(
  state: EditorState,
  busy: Busy,
  context: Context,
  toast: (String) -> Unit,
  doc: Doc,
  onClose: () -> Unit,
  menuState: MutableState<Boolean>,
  companyOn: Boolean,
  pop: MutableState<Pop?>,
) {
  // The click calls the state's undo directly, and the button is greyed out whenever canUndo is
  // false.
  IconButton(onClick = state::undo, enabled = state.canUndo) {
    Icon(Icons.Filled.Undo, stringResource(R.string.undo))
  }
  IconButton(onClick = state::redo, enabled = state.canRedo) {
    Icon(Icons.Filled.Redo, stringResource(R.string.redo))
  }
  // Delegation makes reads and writes of menu go straight to the caller's MutableState, so the
  // caller owns whether the menu is open.
  var menu by menuState
  // The Box gives the DropdownMenu an anchor, so it opens next to the overflow button.
  Box {
    IconButton(onClick = { menu = true }) {
      Icon(Icons.Filled.MoreVert, stringResource(R.string.more))
    }
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
      // Each item closes the menu before setting pop, so the chosen popup does not appear with the
      // menu still open over it.
      DropdownMenuItem(
        text = { Text(stringResource(R.string.ed_save_mode)) },
        onClick = { menu = false; pop.value = Pop.SaveMode },
      )
      DropdownMenuItem(
        text = { Text(stringResource(R.string.ed_flatten_page)) },
        onClick = { menu = false; pop.value = Pop.Flatten },
      )
      // The company and logo entries appear only while companyOn is true.
      if (companyOn) {
        DropdownMenuItem(
          text = { Text(stringResource(R.string.tool_company)) },
          onClick = { menu = false; pop.value = Pop.Company },
        )
        DropdownMenuItem(
          text = { Text(stringResource(R.string.ed_logo)) },
          onClick = { menu = false; pop.value = Pop.Logo },
        )
      }
    }
  }
  // This button saves nothing itself, and editorApply receives onClose to decide when the editor
  // closes.
  IconButton(
    onClick = { editorApply(state, busy, context, toast, doc, onClose) },
  ) {
    Icon(Icons.Filled.Done, stringResource(R.string.apply))
  }
}
