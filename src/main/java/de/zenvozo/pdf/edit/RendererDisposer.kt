package de.zenvozo.pdf.edit

import androidx.compose.runtime.DisposableEffectResult
import de.zenvozo.pdf.viewer.PageRenderer

/** Closes the page renderer, if any, when disposed. */
internal class RendererDisposer(private val renderer: PageRenderer?) : DisposableEffectResult {
    /**
     * With a null renderer there is nothing to close.
     */
    override fun dispose() { renderer?.close() }
}
