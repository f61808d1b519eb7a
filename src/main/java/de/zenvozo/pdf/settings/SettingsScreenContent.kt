/*
 * Builds the Settings screen as one scrollable column of five titled cards and a version footer.
 * The data class only holds the choice lists, state holders, folder launcher, context and
 * navigation callback. Invoking it with the scaffold padding splits these among the row builders
 * for each card. The general, documents, scan and about rows all receive the same dialogState, so
 * they share one slot naming which dialog is open.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.BuildConfig
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.Account
import de.zenvozo.pdf.net.Links
import de.zenvozo.pdf.ui.SectionTitle
import de.zenvozo.pdf.ui.UcaCard

/**
 * The whole Settings screen content.
 */
data class SettingsScreenContent(
    val languages: List<Choice>,
    val themes: List<Choice>,
    /** Folder name shown on the General card. */
    val folderName: String?,
    val pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    val ctx: Context,
    val languageState: MutableState<String>,
    val dialogState: MutableState<String?>,
    val themeState: MutableState<String>,
    val folderState: MutableState<String?>,
    val saveModes: List<Choice>,
    val saveModeState: MutableState<String>,
    val sealState: MutableState<Boolean>,
    val filters: List<Choice>,
    val pages: List<Choice>,
    val scanFilterState: MutableState<String>,
    val scanPageState: MutableState<String>,
    val qualityState: MutableFloatState,
    val onOpen: (SettingsDest) -> Unit,
    val accountState: State<Account?>,
    val unreadState: State<Int>,
    val linksState: State<Links>,
) {
    /** Scrollable column of section titles and cards, padded by the scaffold insets. */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Scaffold padding comes before verticalScroll, so the insets stay outside the scrolling
        // area, while the later 16 by 8 dp padding scrolls with the content.
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle(stringResource(R.string.set_section_general))
            UcaCard(modifier = Modifier.fillMaxWidth()) {
                // The builder's result is called at once through the trailing parentheses, and
                // that call is what places the rows inside the card; the documents and scan cards
                // follow the same pattern.
                settingsPreferenceRows(languages, themes, folderName, pickFolder, ctx,
                    languageState, dialogState, themeState, folderState)()
            }
            SectionTitle(stringResource(R.string.set_section_documents))
            UcaCard(modifier = Modifier.fillMaxWidth()) {
                settingsSaveRows(saveModes, saveModeState, dialogState, sealState)()
            }
            SectionTitle(stringResource(R.string.set_section_scan))
            UcaCard(modifier = Modifier.fillMaxWidth()) {
                settingsScanRows(filters, pages, scanFilterState, dialogState, scanPageState, qualityState)()
            }
            SectionTitle(stringResource(R.string.set_section_online))
            UcaCard(modifier = Modifier.fillMaxWidth()) {
                // The online rows are rebuilt on each recomposition from the navigation callback,
                // account and unread count, and they get no dialogState.
                with(SettingsOnlineRows(onOpen, accountState, unreadState)) { invoke() }
            }
            SectionTitle(stringResource(R.string.set_section_about))
            // The about rows get the context, links and the shared dialogState alongside the
            // navigation callback.
            UcaCard(modifier = Modifier.fillMaxWidth()) { with(SettingsAboutRows(onOpen, ctx, linksState, dialogState)) { invoke() } }
            // Filled with the build's version name and code; only this text is centered, since the
            // column aligns its other children at Start.
            Text(stringResource(R.string.set_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                modifier = Modifier.padding(vertical = 24.dp).align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
