/*
 * Draws the page organizer's tool buttons in one row and edits the page list in place. Selection
 * actions first ask sel for indices into entries; an empty result only shows a toast. Edits mutate
 * entries and then call touch(changed), and every new entry takes a fresh key from the shared
 * keySeq counter. Extraction runs inside busy.run, which shows a working label and turns failures
 * into a toast. The PDF and image buttons only launch pickers; this row does not handle what they
 * return.
 */
package de.zenvozo.pdf.pages

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.PageSpec
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.viewer.Doc
import de.zenvozo.pdf.viewer.PageSource
import java.io.File

/** Bottom bar tool row of the page organizer: rotate, duplicate, delete, extract and insert pages. */
@Composable
internal fun RowScope.PagesRowContent(
    toast: (String) -> Unit,
    context: Context,
    busy: Busy,
    doc: Doc,
    saveExtract: ManagedActivityResultLauncher<String, Uri?>,
    renderer: PageSource,
    pickPdf: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    entries: SnapshotStateList<Entry>,
    selected: SnapshotStateMap<Long, Boolean>,
    changed: MutableState<Boolean>,
    extractFile: MutableState<File?>,
) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A negative angle turns the selected pages left, and the next button passes
                    // 90 to turn them right.
                    IconButton({ rotateSelected(entries, selected, changed, -90)}, content = PagesScreenIcons.rotateLeft)
                    IconButton({ rotateSelected(entries, selected, changed, 90) }, content = PagesScreenIcons.rotateRight)
                    IconButton({
                        val s = sel(entries, selected)
                        if (s.isEmpty()) toast(context.getString(R.string.pg_select_first))
                        else {
                            // Adjacent duplicates of each selected page.
                            for (i in s.sortedDescending()) {
                                // Going from the highest index down means each insert at i + 1
                                // shifts only entries above i. For example, selecting 1 and 3 in
                                // [A,B,C,D] gives [A,B,C,D,D] and then [A,B,B,C,D,D]. In ascending
                                // order, index 3 would point at C after the first insert. Each
                                // copy shares the original's spec but gets a new key.
                                entries.add(i + 1, Entry(keySeq++, entries[i].spec))
                            }
                            touch(changed)
                        }
                    }, content = PagesScreenIcons.duplicate)
                    IconButton({
                        // Turning the indices into a set makes the membership check inside
                        // filterIndexed cheap.
                        val set = sel(entries, selected).toSet()
                        when {
                            set.isEmpty() -> toast(context.getString(R.string.pg_select_first))
                            // Deleting every page is refused, so the list never becomes empty.
                            set.size == entries.size -> toast(context.getString(R.string.pg_empty))
                            else -> {
                                // Building the kept list in one pass avoids removing by index,
                                // which would shift the later indices.
                                val keep = entries.filterIndexed { i, _ -> i !in set }
                                entries.clear(); entries.addAll(keep)
                                // The selection is cleared so that it does not point to entries
                                // that were just removed.
                                selected.clear(); touch(changed)
                            }
                        }
                    }, content = PagesScreenIcons.delete)
                    IconButton({
                        // Indices become page specs in the order sel returns them.
                        val s = sel(entries, selected).map { entries[it].spec }
                        if (s.isEmpty()) toast(context.getString(R.string.pg_select_first))
                        else busy.run(context.getString(R.string.working), onError = { toast(context.getString(R.string.err_generic, it.userMessage())) }) {
                            extractPages(context, doc, s, extractFile, saveExtract, this)
                        }
                    }, content = PagesScreenIcons.extract)
                    IconButton({
                        // Insert a blank page sized like the first page, A4 in points otherwise.
                        val sz = renderer.sizes.getOrNull(0)
                        // The blank page goes at the position insertAt gives. It uses the first
                        // rendered page's width and height when there is one.
                        entries.add(insertAt(entries, selected), Entry(keySeq++, PageSpec.Blank(sz?.w ?: 595.28f, sz?.h ?: 841.89f)))
                        touch(changed)
                    }, content = PagesScreenIcons.insertBlank)
                    // The document picker is limited to the PDF MIME type.
                    IconButton({ pickPdf.launch(arrayOf("application/pdf")) }, content = PagesScreenIcons.insertPdf)
                    // The picker returns a list of URIs and offers only images, with no videos.
                    IconButton(onClick = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, content = PagesScreenIcons.insertImages)
                }
}
