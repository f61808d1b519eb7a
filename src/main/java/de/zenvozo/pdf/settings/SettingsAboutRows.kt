/*
 * Builds the about section of the settings list as four tappable rows separated by dividers,
 * emitted into the caller's column through the ColumnScope invoke operator. A tap either navigates
 * through onOpen, opens a web address taken from the links state, or writes a key into the shared
 * dialog state so the surrounding screen can react to it.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.Links
import de.zenvozo.pdf.net.openUrl

internal class SettingsAboutRows(
    private val onOpen: (SettingsDest) -> Unit,
    private val context: Context,
    private val links: State<Links>,
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingRow(Icons.Outlined.Description, stringResource(R.string.set_licences), null) { onOpen(SettingsDest.Licences) }
        RowDivider()
        // links.value is read inside the click lambda, not during composition, so each tap opens
        // the address current at that moment.
        SettingRow(Icons.Outlined.PrivacyTip, stringResource(R.string.set_privacy), null) { openUrl(context, links.value.privacy) }
        RowDivider()
        SettingRow(Icons.Outlined.Gavel, stringResource(R.string.set_legal), null) { openUrl(context, links.value.legal) }
        RowDivider()
        // Opens the account deletion confirmation dialog
        SettingRow(Icons.Outlined.DeleteForever, stringResource(R.string.set_delete),
            stringResource(R.string.set_delete_sub), danger = true) { dialog.value = "delete" }
    }
}
