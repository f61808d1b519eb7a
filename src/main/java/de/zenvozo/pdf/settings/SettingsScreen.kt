package de.zenvozo.pdf.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.net.AccountStore
import de.zenvozo.pdf.net.Checkin
import de.zenvozo.pdf.ui.BusyOverlay
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberBusy

/** The settings hub: every row's state read from Prefs, the folder picker and the dialogs. */
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpen: (SettingsDest) -> Unit) {
    val ctx = LocalContext.current
    val busy = rememberBusy()
    // Bumped after "delete all", so every state below re-reads the now default Prefs.
    val generation = remember { mutableIntStateOf(0) }
    val gen = generation.intValue
    val languages = listOf(Choice("", stringResource(R.string.set_lang_system)),
        Choice("en", "English"), Choice("de", "Deutsch"))
    val themes = listOf(Choice("dark", stringResource(R.string.set_theme_dark)),
        Choice("light", stringResource(R.string.set_theme_light)),
        Choice("system", stringResource(R.string.set_theme_system)))
    val saveModes = listOf(Choice("annotations", stringResource(R.string.set_save_annotations)),
        Choice("flatten", stringResource(R.string.set_save_flatten)))
    val filters = listOf(Choice("original", stringResource(R.string.set_scan_original)),
        Choice("enhance", stringResource(R.string.set_scan_enhance)),
        Choice("gray", stringResource(R.string.set_scan_gray)),
        Choice("bw", stringResource(R.string.set_scan_bw)))
    val pages = listOf(Choice("a4", stringResource(R.string.set_scan_a4)),
        Choice("original", stringResource(R.string.set_scan_page_original)))

    val dialog = remember { mutableStateOf<String?>(null) }
    val language = remember(gen) { mutableStateOf(Prefs.language) }
    val theme = remember(gen) { mutableStateOf(Prefs.theme) }
    val folder = remember(gen) { mutableStateOf(Prefs.defaultFolder) }
    val saveMode = remember(gen) { mutableStateOf(Prefs.annotationSaveMode) }
    val seal = remember(gen) { mutableStateOf(Prefs.integritySeal) }
    val scanFilter = remember(gen) { mutableStateOf(Prefs.scanFilter) }
    val scanPage = remember(gen) { mutableStateOf(Prefs.scanPageSize) }
    val quality = remember(gen) { mutableFloatStateOf(Prefs.scanJpegQuality.toFloat()) }
    val account = AccountStore.account.collectAsState()
    val unread = Checkin.unread.collectAsState()
    val links = Checkin.links.collectAsState()

    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // The grant must outlive this process, or the savers could not write there later.
            Saf.persist(ctx, uri)
            Prefs.defaultFolder = uri.toString()
            folder.value = uri.toString()
        }
    }
    val folderName = folder.value?.let { Saf.displayName(ctx, Uri.parse(it)) }

    Box {
        UcaScreen(stringResource(R.string.settings), onBack) { pad ->
            SettingsScreenContent(languages, themes, folderName, pickFolder, ctx, language, dialog, theme, folder,
                saveModes, saveMode, seal, filters, pages, scanFilter, scanPage, quality, onOpen,
                account, unread, links)(pad)
        }
        SettingsDialogs(dialog, languages, language, themes, theme, saveModes, saveMode, filters, scanFilter,
            pages, scanPage, busy) { generation.intValue++ }
        BusyOverlay(busy)
    }
}
