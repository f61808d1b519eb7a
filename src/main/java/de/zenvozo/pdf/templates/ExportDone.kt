package de.zenvozo.pdf.templates

import android.net.Uri
import java.io.File

/**
 * Private, so it is only usable inside this file.
 */
private class ExportDone(val uri: Uri, val file: File, val type: ExportType, val name: String)
