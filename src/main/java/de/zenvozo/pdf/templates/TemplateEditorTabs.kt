package de.zenvozo.pdf.templates

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Fields / JSON tab row. */
private class TemplateEditorTabs(private val tab: MutableIntState) {
    @Composable
    operator fun invoke() {
        // Tab index 0 means Fields and 1 means JSON; any other value selects neither tab.
        Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = { Text("Fields") },
        )
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = { Text("JSON") },
        )
    }
}
