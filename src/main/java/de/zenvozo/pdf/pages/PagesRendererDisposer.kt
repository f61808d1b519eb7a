/*
 * Closes renderers when the effect is disposed: the page source is closed only if it is a
 * PageRenderer, then each external renderer in the map.
 */
package de.zenvozo.pdf.pages

import androidx.compose.runtime.DisposableEffectResult
import de.zenvozo.pdf.viewer.PageRenderer
import de.zenvozo.pdf.viewer.PageSource
import java.io.File

internal class PagesRendererDisposer(
    private val source: PageSource,
    private val externals: HashMap<File, PageRenderer>,
) : DisposableEffectResult {
    override fun dispose() {
        (source as? PageRenderer)?.close()
        externals.values.forEach { it.close() }
    }
}
