/*
 * Builds the editor's bottom column in order: options bar, tool bar, page navigation. Rotate,
 * duplicate and text-edit act on state.selectedItem() and do nothing when nothing is selected.
 * Tool buttons either open a popup by setting pop or launch the photo picker, whose result goes to
 * pickImage in a coroutine tied to this composition.
 */
package de.zenvozo.pdf.edit

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The editor's bottom bar: options bar, tool bar and page navigation, with the
 * option/tool actions wired to [state] and [pop].
 */
@Composable
internal fun EditorBottomBar(
    state: EditorState,
    companyOn: Boolean,
    pop: MutableState<Pop?>,
) {
    Column(
        Modifier.navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Steps by 90 degrees and wraps, so 270 becomes 0 rather than 360.
        val rotate: () -> Unit = { state.selectedItem()?.let { sel -> state.replace(sel.withRotation((sel.rotationDeg + 90f) % 360f)) } }
        val duplicate: () -> Unit = {
            state.selectedItem()?.let { sel ->
                val m = sel.moved(0.03f, 0.03f)
                // Every item type is copied with a fresh id so the duplicate never shares the
                // original's id; the copy is already shifted by 0.03 on both axes.
                val d = when (m) {
                    is TextItem -> m.copy(id = newId())
                    is ImageItem -> m.copy(id = newId())
                    is InkItem -> m.copy(id = newId())
                    is ShapeItem -> m.copy(id = newId())
                    is NoteItem -> m.copy(id = newId())
                    is StampItem -> m.copy(id = newId())
                }
                // select = true makes the copy the new selection.
                state.add(d, select = true)
            }
        }
        // Only text and note items open an editor; a note opens at its own u, v position.
        val textEdit: () -> Unit = {
            when (val sel = state.selectedItem()) {
                is TextItem -> pop.value = Pop.TextEdit(sel)
                is NoteItem -> pop.value = Pop.Note(sel, sel.u, sel.v)
                else -> {}
            }
        }
        OptionsBar(state, rotate, duplicate, textEdit)
        // The photo picker hands its image to pickImage, which places it as a selected picture.
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // A cancelled pick delivers a null uri and is ignored.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) scope.launch { pickImage(state, context, uri) }
        }
        // With companyOn false the company stamp callback is null.
        ToolBar(
            state,
            onSignature = { pop.value = Pop.Signature },
            onStamp = { pop.value = Pop.Stamp },
            onCompanyStamp = if (companyOn) { { pop.value = Pop.Company } } else null,
            onImport = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        )
        PageNav(state)
    }
}
