/*
 * Adds the template editor's action buttons to a row: a numbers-list button and a new-document
 * button. The buttons do nothing themselves except change the shared Compose state passed in.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TemplateEditorRowActions(
    private val kind: TemplateKind,
    private val doc: MutableState<DocData?>,
    private val context: Context,
    private val showNumbers: MutableState<Boolean>,
    private val confirmNew: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The list button appears only for numbered kinds and just sets showNumbers, leaving the
        // dialog to whoever observes that flag.
        if (kind.numbered) {
            IconButton(
                onClick = { showNumbers.value = true },
                content = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
            )
        }
        IconButton(
            onClick = {
                // A document that already has a number needs confirmation first.
                if (!doc.value?.number.isNullOrBlank()) {
                    // Only raises the flag here, and the document stays unchanged until the
                    // confirmation is handled.
                    confirmNew.value = true
                } else {
                    // With no number or a blank one, the document is replaced at once by
                    // nextDocument's result. A null document leaves the click with no effect.
                    doc.value?.let { current ->
                        doc.value = nextDocument(context, current)
                    }
                }
            },
            content = { Icon(Icons.Filled.Add, contentDescription = null) },
        )
    }
}
