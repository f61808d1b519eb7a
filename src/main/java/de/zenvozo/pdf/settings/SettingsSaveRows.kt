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
 * Tapping the save-mode row only sets dialogState to "save". The dialog owns the choice.
 */
internal fun settingsSaveRows(
    saveModes: List<Choice>,
    saveModeState: MutableState<String>,
    dialogState: MutableState<String?>,
    sealState: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    val icon = Icons.Outlined.Layers
    val stringResource = stringResource(R.string.set_save_mode)
    val labelOf = labelOf(saveModes, saveModeState.value)
    SettingRow(icon, stringResource, labelOf) { dialogState.value = "save" }
    RowDivider()
    val icon2 = Icons.Outlined.VerifiedUser
    val stringResource2 = stringResource(R.string.set_seal_default)
    val stringResource3 = stringResource(R.string.set_seal_label)
    val value = sealState.value
    SwitchRow(
        icon2,
        stringResource2,
        stringResource3,
        value
    ) { checked ->
        sealState.value = checked
        // The state changes first so the switch updates at once. The preference is written on
        // every toggle, not batched.
        Prefs.integritySeal = checked
    }
}
