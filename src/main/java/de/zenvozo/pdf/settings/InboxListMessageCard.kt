/*
 * Renders one inbox message as card content: a title row with an unread dot, an optional formatted
 * timestamp, a body clipped to three lines unless open, and an optional link button. The card
 * holds no state of its own. Read status, expansion and the link all come from the message and
 * isOpen passed in, so the caller decides when it changes.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.InboxMessage
import de.zenvozo.pdf.net.formatDateTime
import de.zenvozo.pdf.net.openUrl

internal class InboxListMessageCard(
    private val message: InboxMessage,
    private val isOpen: Boolean,
    private val context: Context,
) {

    /**
     * Emits the title row and then several sibling elements, so how they stack depends on the
     * layout Content is called from.
     */
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only unread messages get the 8dp dot plus an 8dp spacer, which shifts their title
            // 16dp right of where a read title starts.
            if (!message.read) {
                // Unread marker dot
                Box(
                    Modifier.size(8.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                )
                Spacer(Modifier.width(8.dp))
            }
            // The title fills the remaining row width, and read messages drop from bold to medium
            // weight so unread ones stand out.
            Text(
                message.title,
                modifier = Modifier.weight(1f),
                fontWeight = if (message.read) FontWeight.Medium else FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // A timestamp that is empty or only whitespace skips the date line entirely rather than
        // being formatted.
        if (!message.at.isBlank()) {
            Text(
                formatDateTime(message.at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Collapsed messages show at most three lines of the body.
        Text(
            message.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (isOpen) Int.MAX_VALUE else 3,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!message.ctaUrl.isBlank()) {
            // The lambda is remembered per context and message, so the same click handler is kept
            // across recompositions while both stay unchanged.
            val onClick: () -> Unit = remember(context, message) { { openUrl(context, message.ctaUrl) } }
            TextButton(onClick = onClick) {
                // A blank label falls back to the generic open string resource.
                val label = if (message.ctaLabel.isBlank()) {
                    stringResource(R.string.net_banner_open)
                } else {
                    message.ctaLabel
                }
                Text(label)
            }
        }
    }
}
