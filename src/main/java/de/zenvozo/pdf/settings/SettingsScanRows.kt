/*
 * Builds the scan-filter and page rows plus a JPEG quality slider as a ColumnScope lambda. The two
 * rows set dialogState to "filter" or "page". The slider updates qualityState on every drag step
 * but saves it to Prefs only when the drag ends.
 */
package de.zenvozo.pdf.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import kotlin.math.roundToInt

/**
 * The slider spans 50 to 100 with 9 steps, which gives 11 stops 5 apart. onValueChange also rounds
 * to the nearest multiple of 5: 67.4 / 5 = 13.48 rounds to 13 and is stored as 65.0.
 * Prefs.scanJpegQuality is written only in onValueChangeFinished, as an Int, so a whole drag saves
 * once.
 */
internal fun settingsScanRows(
    filters: List<Choice>,
    pages: List<Choice>,
    scanFilterState: MutableState<String>,
    dialogState: MutableState<String?>,
    scanPageState: MutableState<String>,
    qualityState: MutableFloatState
): @Composable ColumnScope.() -> Unit = {
    SettingRow(Icons.Outlined.DocumentScanner, stringResource(R.string.set_scan_filter),
        labelOf(filters, scanFilterState.value), onClick = { dialogState.value = "filter" })
    RowDivider()
    SettingRow(Icons.Outlined.Description, stringResource(R.string.set_scan_page),
        labelOf(pages, scanPageState.value), onClick = { dialogState.value = "page" })
    RowDivider()
    Text(
        stringResource(R.string.set_scan_quality, qualityState.floatValue.roundToInt()),
        Modifier.padding(top = 12.dp),
        style = MaterialTheme.typography.bodyLarge
    )
    Slider(
        value = qualityState.floatValue,
        // Snap to multiples of 5
        onValueChange = { qualityState.floatValue = (it / 5.0f).roundToInt() * 5.0f },
        valueRange = 50.0f..100.0f,
        steps = 9,
        onValueChangeFinished = { Prefs.scanJpegQuality = qualityState.floatValue.roundToInt() }
    )
}
