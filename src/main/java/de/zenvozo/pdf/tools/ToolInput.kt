package de.zenvozo.pdf.tools

import java.io.File

/** A PDF the user picked. */
data class ToolInput(
    val file: File,
    val name: String,
    val pages: Int,
    /** true when the PDF is encrypted. */
    val encrypted: Boolean,
)
