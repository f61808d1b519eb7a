package de.zenvozo.pdf.templates

import android.net.Uri
import java.io.File

/** Result of an export: where it went, the local file, its type and display name. */
class ExportDone(val uri: Uri, val file: File, val type: ExportType, val name: String)
