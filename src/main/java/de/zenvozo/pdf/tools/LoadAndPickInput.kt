/*
 * Busy task that loads the content at a picked URI into a ToolInput and hands it to a callback.
 */
package de.zenvozo.pdf.tools

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.ui.Busy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadAndPickInput(
    private val context: Context,
    private val uri: Uri,
    private val onPicked: (ToolInput) -> Unit,
) : suspend (Busy) -> Unit {
    override suspend operator fun invoke(busy: Busy) {
        val input = loadInput(context, uri)
        // Loading runs on the caller's dispatcher; only the callback is switched to the main
        // thread.
        withContext(Dispatchers.Main) { onPicked(input) }
    }
}
