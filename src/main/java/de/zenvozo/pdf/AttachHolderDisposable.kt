/*
 * Clears the pending AttachHolder request when the owning Compose effect is disposed.
 */
package de.zenvozo.pdf

import androidx.compose.runtime.DisposableEffectResult

class AttachHolderDisposable : DisposableEffectResult {
    override fun dispose() {
        AttachHolder.request = null
    }
}
