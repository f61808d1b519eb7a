package de.zenvozo.pdf.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.ThreadMessage
import de.zenvozo.pdf.net.formatDateTime

/**
 * Renders one [ThreadMessage] chat bubble.
 *
 * Bubble style:
 *   - `fromAdmin = true`  → left-aligned with surface-container-high background
 *     (developer reply).
 *   - `fromAdmin = false` → right-aligned with primary-container background
 *     (your own message).
 *
 * Shape: uniform rounded corners on all four sides.
 *
 * Content: sender name (labelMedium), body (bodyMedium) and, when present,
 * the formatted timestamp (labelSmall).
 */
@Composable
internal fun ThreadMessageItem(msg: ThreadMessage) {
    // The Row must fill the width, or Start and End would have no room to push the bubble to
    // either edge.
    Row(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.fromAdmin) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        val bubbleShape = RoundedCornerShape(14.dp)
        val bg = if (msg.fromAdmin) MaterialTheme.colorScheme.surfaceContainerHigh
                 else MaterialTheme.colorScheme.primaryContainer

        // Modifier order matters here. Clip comes before background so the fill follows the
        // rounded corners. Padding comes last so it sits inside the coloured bubble. widthIn caps
        // the bubble at 520.dp on wide screens but lets short messages stay narrow.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = androidx.compose.ui.Modifier
                .widthIn(max = 520.dp)
                .clip(bubbleShape)
                .background(bg)
                .padding(12.dp),
        ) {
            // Sender: the author's name for developer replies, falling back to a generic label
            Text(
                text = if (msg.fromAdmin)
                    msg.author.ifBlank { stringResource(R.string.msg_from_dev) }
                else stringResource(R.string.msg_from_me),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = msg.body,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank timestamp drops the line entirely, so formatDateTime is never called with a
            // blank string.
            if (msg.at.isNotBlank()) {
                Text(
                    text = formatDateTime(msg.at),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
