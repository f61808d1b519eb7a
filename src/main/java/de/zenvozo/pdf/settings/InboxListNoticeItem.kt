/*
 * Shows a stored error text in a NoticeBox tinted with the theme's error colour.
 */
package de.zenvozo.pdf.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import de.zenvozo.pdf.ui.NoticeBox

internal class InboxListNoticeItem(private val err: String) {

    @Composable
    fun Content() {
        NoticeBox(err, color = MaterialTheme.colorScheme.error)
    }
}
