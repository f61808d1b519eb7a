package de.zenvozo.pdf.templates

import android.graphics.Bitmap

/** Everything a template needs to render one document. */
data class RenderInput(val doc: DocData, val totals: Totals, val labels: PdfLabels,
    val footer: List<String>, val numberText: String,
    val logo: Bitmap? = null, val accent: Int? = null)
