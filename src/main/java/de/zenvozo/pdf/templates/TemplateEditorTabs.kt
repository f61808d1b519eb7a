package de.zenvozo.pdf.templates

import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Form / preview tab row. */
internal class TemplateEditorTabs(private val tab: MutableIntState) {
    @Composable
    operator fun invoke() {
        // Tab index 0 means the form and 1 the PDF preview; any other value selects neither tab.
        Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = { Text(stringResource(R.string.tpl_tab_form)) },
        )
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = { Text(stringResource(R.string.tpl_tab_preview)) },
        )
    }
}
