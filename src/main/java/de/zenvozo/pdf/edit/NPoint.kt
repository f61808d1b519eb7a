package de.zenvozo.pdf.edit

/** A normalised (u,v) point in top-left page space: u,v ∈ 0..1; p is the pen pressure. */
data class NPoint(val u: Float, val v: Float, val p: Float = 1f)
