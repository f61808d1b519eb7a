/*
 * Shows three dismissible notices, each driven by an observed state source: an update offer and a
 * server message come from Checkin flows, and a company notice comes from CompanyStore. Each
 * composable collects its source and returns early, drawing nothing, when there is no value or it
 * was already dismissed. Otherwise it passes its text, tint and callbacks to one private card
 * layout. Dismissal also changes local remembered state, so the banner disappears in the same
 * session without re-reading Prefs.
 */
package de.zenvozo.pdf.net

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.ui.Uca

/*
 * Banners: an available update, a server message and a company notice. Each can be
 * dismissed; update and server banner dismissals are keyed to their content and kept in Prefs,
 * so a newer update or a banner with a new key shows again.
 */

private const val DISMISSED_VERSION = "net.updateDismissed"
/**
 * Preference keys. The first stores the last dismissed update's versionCode as an Int; the second
 * stores the last dismissed server banner's key as a String.
 */
private const val DISMISSED_BANNER = "net.bannerDismissed"

/** "A newer version is available", with the way to reach it. Hidden up to the last dismissed version. */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val info by Checkin.update.collectAsState()
    // Prefs is read only once, on first composition. A stored value of 0 hides nothing for any
    // positive versionCode.
    var dismissedAt by remember { mutableIntStateOf(Prefs.getInt(DISMISSED_VERSION, 0)) }
    val u = info ?: return
    // This is a numeric cut-off. With 41 dismissed, an offer of 42 shows, while 41 or 40 stays
    // hidden.
    if (u.versionCode <= dismissedAt) return
    val ctx = LocalContext.current
    // remember(ctx, u) and remember(u) rebuild the callbacks only when the context or the update
    // object changes, so the card gets the same lambdas across recompositions.
    BannerCard(
        modifier, Icons.Outlined.SystemUpdate, MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.net_update_title, u.version),
        body = u.notes,
        action = stringResource(R.string.net_update_action),
        onOpen = remember(ctx, u) { { openUrl(ctx, Checkin.updateUrl(u)) } },
        onDismiss = remember(u) { {
            // This write keeps the dismissal across launches, and the next line hides the banner
            // right away.
            Prefs.putInt(DISMISSED_VERSION, u.versionCode)
            dismissedAt = u.versionCode
        } },
    )
}

/**
 * A server banner.
 *
 * Dismissal is remembered per banner key, so a banner with a new key is shown again.
 */
@Composable
fun ServerBanner(modifier: Modifier = Modifier) {
    val banner by Checkin.banner.collectAsState()
    var dismissedKey by remember { mutableStateOf(Prefs.getString(DISMISSED_BANNER) ?: "") }
    val b = banner ?: return
    // This is exact equality, unlike the version check. Any key different from the stored one
    // shows, whether it is newer or older.
    if (b.key == dismissedKey) return
    val ctx = LocalContext.current
    // The open button appears only for a non-blank URL. Otherwise action is null and BannerCard
    // leaves the button out.
    BannerCard(
        modifier, Icons.Outlined.Campaign, MaterialTheme.colorScheme.primary,
        title = b.title,
        body = b.body,
        action = b.url.takeIf { it.isNotBlank() }?.let { stringResource(R.string.net_banner_open) },
        onOpen = remember(ctx, b) { { openUrl(ctx, b.url) } },
        onDismiss = remember(b) { {
            Prefs.putString(DISMISSED_BANNER, b.key)
            dismissedKey = b.key
        } },
    )
}

/** The company notice, showing the server code's text or a generic error naming the code. */
@Composable
fun CompanyNoticeBanner(modifier: Modifier = Modifier) {
    val notice by CompanyStore.notice.collectAsState()
    val code = notice ?: return
    val ctx = LocalContext.current
    // If serverCodeText gives null for this code, the generic error string is shown with the code
    // itself inserted.
    val text = serverCodeText(ctx, code) ?: stringResource(R.string.co_err_generic, code)
    // This banner has no action, so onOpen is a no-op. Dismissal only calls
    // CompanyStore.clearNotice and saves nothing here, so whether the notice returns depends on
    // the store.
    BannerCard(
        modifier, Icons.Outlined.Business, Uca.Warn,
        title = stringResource(R.string.co_notice_title),
        body = text,
        action = null,
        onOpen = {},
        onDismiss = { CompanyStore.clearNotice() },
    )
}

/** The shared card all banners are drawn in. */
@Composable
private fun BannerCard(
    modifier: Modifier,
    icon: ImageVector,
    tint: Color,
    title: String,
    body: String,
    action: String?,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The same shape is used for clip and border, so the tinted background and the outline share
    // rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tint.copy(alpha = 0.1f))
            .border(1.dp, tint.copy(alpha = 0.35f), shape)
            .padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The leading icon has no content description. The 2dp top padding lines it up with the
        // first text line, since the row aligns to the top.
        Icon(icon, null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(22.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, which keeps the close button at the
        // end edge however long the text is.
        Column(Modifier.weight(1f)) {
            if (title.isNotBlank()) Text(title, style = MaterialTheme.typography.titleSmall)
            // A blank title or body is skipped instead of taking space. The body is capped at four
            // lines and ends in an ellipsis.
            if (body.isNotBlank()) Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            if (action != null) TextButton(onClick = onOpen, modifier = Modifier.padding(top = 2.dp)) {
                Text(action)
            }
        }
        // Unlike the leading icon, the close button has a content description, so accessibility
        // services can announce it.
        IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, stringResource(R.string.net_dismiss)) }
    }
}

private val dismissIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.net_dismiss))
}
