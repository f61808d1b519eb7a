/*
 * A full-width button that runs the stored onNew callback, with the label content supplied by the
 * caller and composed inside the button's row scope.
 */
package de.zenvozo.pdf.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class InboxListNewButtonItem(private val onNew: () -> Unit) {

    @Composable
    fun Content(label: @Composable RowScope.() -> Unit) {
        Button(onClick = onNew, modifier = Modifier.fillMaxWidth(), content = label)
    }
}
