/*
 * Wraps onOpenPdf and a Uri into a suspend block that calls onOpenPdf(uri).
 */
package de.zenvozo.pdf.scan

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

private fun openPdfAction(onOpenPdf: (Uri) -> Unit, uri: Uri): suspend CoroutineScope.() -> Unit = { onOpenPdf(uri) }
