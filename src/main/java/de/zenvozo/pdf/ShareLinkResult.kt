package de.zenvozo.pdf

import de.zenvozo.pdf.viewer.Doc
import java.io.File

// handleTool: reicht Datei und Dokumentname an shareLink weiter
internal fun shareLinkResult(shareLink: (Pair<File, String>) -> Unit, f: File, d: Doc) {
    // The pair holds the file first and the document name second.
    shareLink(f to d.name)
}
