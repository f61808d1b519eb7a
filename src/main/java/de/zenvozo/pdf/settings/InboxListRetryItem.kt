/*
 * Shows an error through OfflineBox with a retry callback that increments the shared attempt
 * counter.
 */
package de.zenvozo.pdf.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class InboxListRetryItem(
    private val err: String,
    private val attempt: MutableIntState,
) {

    @Composable
    fun Content() {
        // Bumping the attempt counter triggers a new inbox load.
        val onRetry: () -> Unit = remember { { attempt.intValue = attempt.intValue + 1 } }
        OfflineBox(err, onRetry)
    }
}
