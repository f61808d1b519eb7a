/*
 * Copies a picked PDF into cache, rejects encrypted ones, registers a renderer for it in externals
 * and inserts one entry per page through PagesPdfInsert.
 */
package de.zenvozo.pdf.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.pdf.PdfOps
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.PageRenderer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPdfInto(
    busy: Busy, ctx: Context, uri: Uri, toast: (String) -> Unit,
    externals: HashMap<File, PageRenderer>,
    entries: SnapshotStateList<Entry>, selected: SnapshotStateMap<Long, Boolean>, changed: MutableState<Boolean>,
) {
        val file = Saf.copyToCache(ctx, uri)
        // Returns before any renderer exists, so encrypted files leave externals and entries
        // untouched.
        if (PdfOps.isEncrypted(file)) { toast(ctx.getString(R.string.pg_encrypted)); return }
        val r = PageRenderer(ctx, file)
        externals[file] = r
        val at = insertAt(entries, selected)
        // Each page gets the next keySeq key; a 3-page file yields External specs for pages 0, 1
        // and 2.
        val newEntries = (0 until r.pageCount).map { Entry(keySeq++, PageSpec.External(file, it)) }
        // The list change runs on the main dispatcher, after the file work is done.
        withContext(Dispatchers.Main) { PagesPdfInsert(entries, at, newEntries, changed).execute() }
}
