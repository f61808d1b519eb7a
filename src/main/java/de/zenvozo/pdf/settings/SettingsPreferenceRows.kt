/*
 * Builds the language, theme and default-folder rows of the settings column as a lambda run inside
 * a ColumnScope. Tapping the language or theme row only writes a key into dialogState, and each
 * row shows the current choice's label through labelOf. The folder row starts the picker launcher.
 * A clear button appears only while folderState holds a folder URI string.
 */
package de.zenvozo.pdf.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Saf

/**
 * folderName is only the text shown for the current folder, while folderState holds the stored URI
 * string that the picker and the clear button use.
 */
internal fun settingsPreferenceRows(
    languages: List<Choice>,
    themes: List<Choice>,
    folderName: String?,
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    context: Context,
    languageState: MutableState<String>,
    dialogState: MutableState<String?>,
    themeState: MutableState<String>,
    folderState: MutableState<String?>
): @Composable ColumnScope.() -> Unit = {
    SettingRow(Icons.Outlined.Language, stringResource(R.string.set_language),
        labelOf(languages, languageState.value)) { dialogState.value = "language" }
    RowDivider()
    SettingRow(Icons.Outlined.Palette, stringResource(R.string.set_theme),
        labelOf(themes, themeState.value)) { dialogState.value = "theme" }
    RowDivider()
    SettingRow(Icons.Outlined.Folder, stringResource(R.string.set_folder),
        folderName ?: stringResource(R.string.set_folder_none)) {
        // Opens the picker at the current folder, if one is set; launch failures are ignored
        runCatching {
            // With no folder set, the launcher gets null as its input.
            pickFolder.launch(folderState.value?.let { Uri.parse(it) })
        }
    }
    if (folderState.value != null) {
        TextButton(
            {
                // The state value is copied to a local so that the null check can smart-cast it.
                val folder = folderState.value
                if (folder != null) {
                    Saf.release(context, Uri.parse(folder))
                }
                // Both the saved preference and the screen state are cleared, so the clear button
                // disappears on the next recomposition.
                Prefs.defaultFolder = null
                folderState.value = null
            },
            Modifier.padding(start = 40.dp)
        ) {
            Text(stringResource(R.string.set_folder_clear))
        }
    }
}
