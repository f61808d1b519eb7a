/*
 * Maps three flash settings to CameraX ImageCapture flash-mode constants.
 */
package de.zenvozo.pdf.scan

import androidx.camera.core.ImageCapture

internal enum class Flash(val mode: Int) { OFF(ImageCapture.FLASH_MODE_OFF), AUTO(ImageCapture.FLASH_MODE_AUTO), ON(ImageCapture.FLASH_MODE_ON) }
