/*
 * Lays out the template editor inside a BoxWithConstraints scope and picks the layout from the
 * available width. At 840 dp or more, the caller's form and preview composables share one row.
 * Below that, a tab row sits above a single pane, and the tab index in the caller's
 * MutableIntState decides which pane shows. The same state object is handed to TemplateEditorTabs
 * for the tab buttons.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Editor body: form and preview side by side on wide screens, otherwise switched by tabs. */
internal class TemplateEditorBoxContent(
    private val form: @Composable (Modifier) -> Unit,
    private val previewPane: @Composable (Modifier) -> Unit,
    private val tab: MutableIntState,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        if (maxWidth >= 840.dp) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Both panes get weight 1f, so they split the row width equally and each fills the
                // full height.
                form(Modifier.weight(1f).fillMaxSize()); previewPane(Modifier.weight(1f).fillMaxSize())
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The index is read once, so the TabRow highlight and the pane chosen below agree
                // within one composition.
                val selectedTab = tab.intValue
                TabRow(
                    selectedTabIndex = selectedTab,
                    tabs = { TemplateEditorTabs(tab)() }
                )
                // Index 0 shows the form and any other value shows the preview. weight(1f) gives
                // the chosen pane the height left under the tabs.
                if (selectedTab == 0) form(Modifier.weight(1f).fillMaxWidth()) else previewPane(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
