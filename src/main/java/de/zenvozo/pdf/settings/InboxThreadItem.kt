/*
 * Draws one thread summary of a lazy list as a clickable card, picked from items by index. It has
 * a title row with an unread dot and a second line of kind, status and update time. A click runs
 * an action built from onOpenThread and that thread. The context is used only to turn kind and
 * status into label text.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.net.ThreadSummary
import de.zenvozo.pdf.net.formatDateTime
import de.zenvozo.pdf.ui.UcaCard

class InboxThreadItem(val items: List<ThreadSummary>, val onOpenThread: (String) -> Unit, val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the lazy list passes an index outside items, so the list's item
        // count must match items.
        val thread = items[index]
        // The action is rebuilt only when the callback or the thread changes, so other
        // recompositions reuse the same click object.
        val onClick = remember(onOpenThread, thread) { InboxListOpenThreadAction(onOpenThread, thread) }
        UcaCard(Modifier.fillMaxWidth(), onClick) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title falls back to the kind label. Weight 1f lets the title take the
                // free width so the dot stays at the right end. Unread above zero makes the title
                // bold, e.g. 3 gives bold and 0 gives medium.
                Text(
                    text = thread.title.ifBlank { kindLabelText(context, thread.kind) },
                    modifier = Modifier.weight(1f),
                    fontWeight = if (thread.unread > 0) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Unread marker
                if (thread.unread > 0) {
                    // An 8 dp circle in the theme's primary color, drawn only under the same
                    // unread > 0 test as the bold title.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary)
                    )
                }
            }
            // Kind, status and last update, leaving out blank parts
            Text(
                text = listOf(
                    kindLabelText(context, thread.kind),
                    statusLabelText(context, thread.status),
                    formatDateTime(thread.updatedAt),
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
