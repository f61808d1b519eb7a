/*
 * Renders a toolbar icon button showing a back arrow with a localized description; tapping it
 * calls the onBack callback given at construction, and it holds no state of its own.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

class BackButton(
    private val onBack: () -> Unit
) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack, content = {
            Icon(painterResource(R.drawable.twotone_arrow_back_24), stringResource(R.string
                                                                                           .back))
        })
    }
}
