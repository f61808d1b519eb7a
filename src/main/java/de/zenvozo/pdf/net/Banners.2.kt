package de.zenvozo.pdf.net

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

/**
 * The close icon's description comes from string resources, so screen readers announce it
 * localized.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.net_dismiss))
}
