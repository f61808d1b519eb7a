/*
 * Shows the export preview with its error text and stores the page number the pane reports into
 * the shared page state, as the inline preview lambda in the editor content does.
 */
package de.zenvozo.pdf.templates

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class TemplateEditorPreviewPane(
    private val previewState: MutableState<TemplateExport.Preview?>,
    private val previewErrorState: MutableState<String?>,
    private val previewPageState: MutableIntState
) {

    @Composable
    operator fun invoke(m: Modifier) {
        PreviewPane(
            previewState.value,
            previewErrorState.value,
            m,
            onPage = { p -> previewPageState.intValue = p }
        )
    }
}
