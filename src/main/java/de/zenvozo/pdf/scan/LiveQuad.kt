package de.zenvozo.pdf.scan

/** aktueller Live-Zustand eines erkannten Quads samt Framegröße und Ruhezeit. */
class LiveQuad(val quad: List<Pt>, val frameW: Int, val frameH: Int, val stillMs: Long)
