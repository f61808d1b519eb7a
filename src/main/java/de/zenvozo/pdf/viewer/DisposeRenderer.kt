/*
 * Closes the wrapped page renderer when the effect is disposed, skipping failed results.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeRenderer(private val r: Result<PageRenderer>) : DisposableEffectResult {
    override fun dispose() { r.getOrNull()?.close() }
}
