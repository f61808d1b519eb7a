/*
 * Draws a close button that sets the shared problems state back to null whenever it is tapped, so
 * whatever observes that state sees no problem list.
 */
package de.zenvozo.pdf.templates

import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearProblemsButton(
    private val problemsState: MutableState<List<Problem>?>
) {

    @Composable
    operator fun invoke() {
        TextButton(onClick = { problemsState.value = null }) { Text(stringResource(R.string.close)) }
    }
}
