package de.zenvozo.pdf.pages

import android.graphics.Bitmap

import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.pdf.PdfOps

/** Bounded decode of an image page for its thumbnail. */
suspend fun decodeThumbnail(spec: PageSpec.Image): Bitmap? =
    PdfOps.decodeBounded(spec.file, 360)
