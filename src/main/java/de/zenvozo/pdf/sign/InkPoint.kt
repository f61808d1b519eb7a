package de.zenvozo.pdf.sign

/** A point of a drawn signature stroke in pad pixels, with the pen pressure [p] (0..1). */
data class InkPoint(val x: Float, val y: Float, val p: Float)
