/*
 * Builds the online section of the settings list as three rows, separated by dividers, that each
 * navigate through onOpen to a settings destination. Account and unread values are read while
 * composing, so Compose recomposes these rows whenever either state changes.
 */
package de.zenvozo.pdf.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.Account

internal class SettingsOnlineRows(
    private val onOpen: (SettingsDest) -> Unit,
    private val account: State<Account?>,
    private val unread: State<Int>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // With no account the subtitle falls back to the generic company text; with an account it
        // shows that account's email.
        SettingRow(Icons.Outlined.Business, stringResource(R.string.set_company),
            account.value?.email ?: stringResource(R.string.set_company_sub)) { onOpen(SettingsDest.Company) }
        RowDivider()
        SettingRow(Icons.Outlined.Mail, stringResource(R.string.set_messages),
            stringResource(R.string.set_messages_sub), unread.value) { onOpen(SettingsDest.Messages) }
        RowDivider()
        SettingRow(Icons.Outlined.Link, stringResource(R.string.set_shares),
            stringResource(R.string.set_shares_sub)) { onOpen(SettingsDest.Shares) }
    }
}
