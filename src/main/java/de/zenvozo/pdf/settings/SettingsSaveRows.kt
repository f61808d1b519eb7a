/*
 * Builds the save-mode row and the integrity-seal switch as a ColumnScope lambda. The save-mode
 * row sets dialogState to "save" and shows the current mode's label from saveModes.
 */
package de.zenvozo.pdf.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs

/**
 * The switch reads sealState, so its shown position always follows the state rather than the
 * stored preference.
 */
internal fun settingsSaveRows(
    saveModes: List<Choice>,
    saveModeState: MutableState<String>,
    dialogState: MutableState<String?>,
    sealState: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    SettingRow(Icons.Outlined.Layers, stringResource(R.string.set_save_mode),
        labelOf(saveModes, saveModeState.value)) { dialogState.value = "save" }
    RowDivider()
    SwitchRow(
        Icons.Outlined.VerifiedUser,
        stringResource(R.string.set_seal_default),
        stringResource(R.string.set_seal_label),
        sealState.value
    ) { checked ->
        sealState.value = checked
        // Each toggle updates the screen state and writes Prefs.integritySeal at once, with no
        // confirm step.
        Prefs.integritySeal = checked
    }
}
