package de.zenvozo.pdf.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.ConfirmDialog
import de.zenvozo.pdf.ui.Uca
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage

/**
 * The dialog the settings rows asked for through [dialog]: one of the five choices, each writing
 * its Prefs value and the row state, or the delete-all confirmation.
 */
@Composable
internal fun SettingsDialogs(
    dialog: MutableState<String?>,
    languages: List<Choice>, language: MutableState<String>,
    themes: List<Choice>, theme: MutableState<String>,
    saveModes: List<Choice>, saveMode: MutableState<String>,
    filters: List<Choice>, scanFilter: MutableState<String>,
    pages: List<Choice>, scanPage: MutableState<String>,
    busy: Busy,
    onWiped: () -> Unit,
) {
    val ctx = LocalContext.current
    val toast = rememberToast()
    val close = { dialog.value = null }
    fun choice(title: Int, choices: List<Choice>, state: MutableState<String>, store: (String) -> Unit) =
        ChoiceSpec(title, choices, state, store)

    val spec = when (dialog.value) {
        "language" -> choice(R.string.set_language, languages, language) {
            Prefs.language = it
            // AppCompat keeps the choice and recreates the activity in that language; "" is the system's.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(it))
        }
        "theme" -> choice(R.string.set_theme, themes, theme) {
            Prefs.theme = it
            Uca.themeMode.value = it
        }
        "save" -> choice(R.string.set_save_mode, saveModes, saveMode) { Prefs.annotationSaveMode = it }
        "filter" -> choice(R.string.set_scan_filter, filters, scanFilter) { Prefs.scanFilter = it }
        "page" -> choice(R.string.set_scan_page, pages, scanPage) { Prefs.scanPageSize = it }
        else -> null
    }
    if (spec != null) {
        ChoiceDialog(stringResource(spec.title), spec.choices, spec.state.value, { key ->
            spec.state.value = key
            spec.store(key)
            close()
        }, close)
    }
    if (dialog.value == "delete") {
        ConfirmDialog(
            stringResource(R.string.set_delete_title), stringResource(R.string.set_delete_text),
            stringResource(R.string.set_delete_confirm),
            onConfirm = {
                close()
                busy.run(ctx.getString(R.string.set_deleting), { toast(it.userMessage()) }) {
                    wipeAndReport(this, ctx, toast)
                    onWiped()
                }
            },
            onDismiss = close,
        )
    }
}

/** One choice dialog: its title, options, row state and how the picked key is stored. */
private class ChoiceSpec(
    val title: Int,
    val choices: List<Choice>,
    val state: MutableState<String>,
    val store: (String) -> Unit,
)
