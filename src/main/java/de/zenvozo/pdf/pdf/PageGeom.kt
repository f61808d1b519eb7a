package de.zenvozo.pdf.pdf

/**
 * Maps points on the displayed page (y from top-left, /Rotate applied) to PDF
 * default user space (y from bottom-left), all in points.
 * dw,dh are the displayed width/height; rot is the /Rotate angle normalized to 0..359.
 */
data class PageGeom(val llx: Float, val lly: Float, val w: Float, val h: Float, val rotation: Int) {
    /**
     * Negative angles wrap into range, e.g. -90 becomes 270.
     */
    val rot = ((rotation % 360) + 360) % 360
    /**
     * A quarter turn swaps width and height on display.
     */
    val dw get() = if (rot == 90 || rot == 270) h else w
    val dh get() = if (rot == 90 || rot == 270) w else h

    /** Display point -> PDF user-space point. */
    fun toPdf(x: Float, y: Float): Pair<Float, Float> {
        val uy = dh - y                     // display y-down -> y-up
        val m = matrix()
        return (m[0] * x + m[2] * uy + m[4]) to (m[1] * x + m[3] * uy + m[5])
    }

    /** Affine [a, b, c, d, e, f] from y-up display coordinates to user space:
     *  x' = a*x + c*y + e ; y' = b*x + d*y + f. */
    fun matrix(): FloatArray = when (rot) {
        // At 90, display point (0,0) maps to (llx + w, lly), and y-up display y moves user x
        // leftward.
        90  -> floatArrayOf(0f,  1f, -1f,  0f, llx + w, lly)
        180 -> floatArrayOf(-1f, 0f,  0f, -1f, llx + w, lly + h)
        270 -> floatArrayOf(0f, -1f,  1f,  0f, llx,     lly + h)
        else -> floatArrayOf(1f, 0f,  0f,  1f, llx,     lly)
    }

    /**
     * Map a display rect (top-left origin) to the PDF-space bounding box
     * [minX, minY, maxX, maxY] of its four corners.
     */
    fun rectToPdf(x0: Float, y0: Float, x1: Float, y1: Float): FloatArray {
        // All four corners are mapped because under rotation any corner can give the min or max.
        val corners = listOf(toPdf(x0, y0), toPdf(x1, y0), toPdf(x0, y1), toPdf(x1, y1))
        return floatArrayOf(
            corners.minOf { it.first }, corners.minOf { it.second },
            corners.maxOf { it.first }, corners.maxOf { it.second },
        )
    }

    /** Normalized (0..1, top-left) display point -> PDF user-space point. */
    fun normToPdf(u: Float, v: Float) = toPdf(u * dw, v * dh)
}
