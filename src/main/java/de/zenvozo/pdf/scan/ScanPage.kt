package de.zenvozo.pdf.scan

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/**
 * Eine erfasste, entzerrte Seite. [width]/[height] sind die Maße der
 * Ausgabe in Pixeln, [version] unterscheidet Stände derselben Seite.
 */
data class ScanPage(
    val id: Long,
    val capture: Capture,
    val warped: File,
    val out: File,
    val filter: String,
    val rotation: Int,
    val width: Int,
    val height: Int,
    val version: Int,
    val thumb: ImageBitmap
)
