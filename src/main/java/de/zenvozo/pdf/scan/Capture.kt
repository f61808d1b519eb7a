package de.zenvozo.pdf.scan

import java.io.File

/**
 * One upright photo on disk, [width] x [height] pixels; [detected] is the outline the detector
 * (or the live preview) found, [quad] the corners currently chosen, both in image pixels.
 */
data class Capture(
    val raw: File,
    val width: Int,
    val height: Int,
    val detected: List<Pt>?,
    val quad: List<Pt>,
)
