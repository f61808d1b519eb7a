package de.zenvozo.pdf.edit

import androidx.compose.runtime.DisposableEffectResult

/** Clears the image bank when the editor leaves composition. */
internal class ImageBankDisposer : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and empties the image bank.
     */
    override fun dispose() = ImageBank.clear()
}
