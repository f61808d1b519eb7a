/*
 * Shared building blocks for the app's screens. UcaScreen frames a screen with its top bar.
 * UcaCard is the surface that other pieces fill, and ActionRow builds on it. NoticeBox,
 * SectionTitle and ConfirmDialog cover messages, headings and confirmations. UcaMarkdownText
 * renders a small markdown subset, with boldSpans handling the bold markers. All of them take
 * their colours and type styles from MaterialTheme.
 */
package de.zenvozo.pdf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/** A screen with a top bar (title, back arrow, actions); content gets the Scaffold insets. */
@Composable
fun UcaScreen(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Scaffold hands content the insets of the top bar and system bars. Callers must apply them,
    // as ToolScreen does with padding(pad), or the content will slide under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and its
                        // description lets screen readers announce the back button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        content = content,
    )
}

/** A rounded surface card; clickable when [onClick] is given. */
@Composable
fun UcaCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both branches share the colours and the 14 dp inner padding. The card is built with onClick
    // only when a handler exists, so a plain card gets no button click handling.
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    if (onClick != null) Card(onClick = onClick, modifier = modifier, colors = colors) { Column(Modifier.padding(14.dp), content = content) }
    else Card(modifier = modifier, colors = colors) { Column(Modifier.padding(14.dp), content = content) }
}

/** A tinted box with an informational text. */
@Composable
fun NoticeBox(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    // The box is tinted with the given colour at 12% alpha, while the text stays onSurface. This
    // keeps it readable even with an error tint.
    Text(
        text,
        modifier = modifier.fillMaxWidth()
            .background(color.copy(alpha = 0.12f), MaterialTheme.shapes.small)
            .padding(12.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * A primary-coloured small heading with more space above than below, so it groups the rows that
 * follow it.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A confirm / cancel dialog. */
@Composable
fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, just like Cancel. Confirm only calls
    // onConfirm, so closing the dialog is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = { Text(text) },
    )
}

/** Text with **bold** spans and blank-line paragraphs, the only markdown the app's texts use. */
@Composable
fun UcaMarkdownText(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Paragraphs split only on a blank line. For example, "A\n\nB" gives two texts 8 dp apart,
        // while a single newline stays inside its paragraph. The trim removes leftover line breaks
        // at each paragraph's edges.
        text.split("\n\n").forEach { Text(boldSpans(it.trim()), style = MaterialTheme.typography.bodyMedium) }
    }
}

private fun boldSpans(s: String): AnnotatedString = buildAnnotatedString {
    // Splitting on "**" puts bold text at the odd indices. For example, "a **b** c" gives ["a ",
    // "b", " c"], and index 1 is bold. With an unmatched marker, "a **b" gives ["a ", "b"], so the
    // text after the marker is bold to the end. The markers themselves are never shown.
    s.split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) { pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold)); append(part); pop() } else append(part)
    }
}

/** A card row with an icon, a title and a subtitle. */
@Composable
fun ActionRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole row is one clickable card. Both icons have null descriptions, so the title and
    // subtitle carry its meaning.
    UcaCard(Modifier.fillMaxWidth(), onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the text the space between the two icons, so a long title wraps
            // instead of pushing the chevron off the row.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
        }
    }
}
