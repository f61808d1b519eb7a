/*
 * Wraps a tool's form in the shared screen frame: the top bar from UcaScreen, then a box that
 * holds a scrolling column and the busy overlay. The caller's form comes first in the column,
 * followed by the current message when it is non-null. The overlay is drawn last, so it covers the
 * form while work runs.
 */
package de.zenvozo.pdf.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.UcaScreen

/** The frame of a tool screen: a scrolling form, the last [message] under it, and the busy overlay on top. */
@Composable
fun ToolScreen(title: String, onBack: () -> Unit, busy: Busy, message: String?, content: @Composable ColumnScope.() -> Unit) {
    UcaScreen(title, onBack) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The 16 dp padding comes after verticalScroll, so it lies inside the scrolled content
            // and scrolls with it. The 12 dp spacing also separates the form from the notice.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                content()
                message?.let { NoticeBox(it) }
            }
            BusyOverlay(busy)
        }
    }
}
