package de.zenvozo.pdf.pdf

import java.io.File

/** A single output page in terms of its source. */
sealed class PageSpec {
    /**
     * Each variant defaults this to 0, and no range is enforced here.
     */
    abstract val rotate: Int

    /** A page of an already-open document (0-based index). */
    data class Existing(val index: Int, override val rotate: Int = 0) : PageSpec()

    /** A blank page of the given size. */
    data class Blank(val w: Float, val h: Float, override val rotate: Int = 0) : PageSpec()

    /** An image as its own page, optionally fitted to A4. */
    data class Image(val file: File, val fitA4: Boolean = true, override val rotate: Int = 0) : PageSpec()

    /** A page of another PDF file (0-based index). */
    data class External(val file: File, val index: Int, override val rotate: Int = 0) : PageSpec()
}
