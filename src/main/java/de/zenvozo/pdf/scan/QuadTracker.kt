package de.zenvozo.pdf.scan

/**
 * Glättet erkannte Quads über Frames hinweg und meldet, wie lange der Zettel
 * still liegt. Ein harter Sprung (über snapDistance) wird ungeglättet
 * übernommen; jede Bewegung über stillDistance setzt die Ruhezeit zurück.
 * Nach mehr als maxMisses Frames ohne Erkennung wird zurückgesetzt.
 */
class QuadTracker(
    private val alpha: Double = 0.35,
    private val snapDistance: Double = 0.12,
    private val stillDistance: Double = 0.02,
    private val maxMisses: Int = 6,
) {
    var current: List<Pt>? = null
        private set
    /**
     * -1 means no still timer is running.
     */
    private var stillSince = -1L
    private var misses = 0

    /** Neue Beobachtung (oder null, wenn nichts erkannt wurde) einpflegen. */
    fun update(detected: List<Pt>?, now: Long): List<Pt>? {
        if (detected == null) {
            // Misses keep the last quad; with maxMisses 6, the seventh consecutive miss clears it.
            if (++misses > maxMisses) reset()
            return current
        }
        misses = 0
        // Ordered first so distances compare matching corners.
        val c = ScanGeometry.order(detected)
        val prev = current
        if (prev == null) { current = c; stillSince = now; return c }
        val delta = ScanGeometry.maxCornerDistance(prev, c)
        current = if (delta > snapDistance) c else ScanGeometry.smooth(prev, c, alpha)
        // Measured against the previous smoothed quad; jitter within stillDistance keeps the timer
        // running.
        if (delta > stillDistance) stillSince = now
        return current
    }

    /** Millisekunden, in denen der Zettel schon ruhig liegt (0 ohne Erkennung). */
    fun stillMillis(now: Long): Long =
        if (current == null || stillSince < 0) 0 else now - stillSince

    fun reset() { current = null; stillSince = -1; misses = 0 }
}
