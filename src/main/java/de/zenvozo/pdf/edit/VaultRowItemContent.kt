/*
 * Draws one saved-image tile for a lazy list: a bordered thumbnail that passes its bitmap to
 * onPick when tapped, with a delete button over its top-right corner. The lazy list calls invoke
 * with each index. Deleting removes the entry from the vault first and only then from the shared
 * entries list.
 */
package de.zenvozo.pdf.edit

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.sign.ImageVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultRowItemContent(
    private val items: List<Pair<ImageVault.Entry, Bitmap>>,
    private val onPick: (Bitmap) -> Unit,
    private val scope: CoroutineScope,
    private val vault: ImageVault,
    private val entries: SnapshotStateList<Pair<ImageVault.Entry, Bitmap>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // i must be a valid index into items. The same bitmap is both shown and handed to onPick.
        val (entry, bm) = items[i]
        Box {
            // A 150×72 dp frame minus 8 dp padding on each side leaves 134×56 dp for the image.
            // Because clickable comes before padding, the padded edge is tappable too.
            Box(
                Modifier
                    .size(width = 150.dp, height = 72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                    .clickable { onPick(bm) }
                    .padding(8.dp),
            ) {
                Image(
                    bitmap = bm.asImageBitmap(),
                    contentDescription = stringResource(R.string.ed_use_saved),
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
            }
            // Drawn after the tile inside the Box, this 48 dp button sits on top and takes taps in
            // the top-right corner.
            IconButton(
                onClick = {
                    scope.launch {
                        // If the delete call throws, the coroutine stops here and the entry stays
                        // in entries.
                        withContext(Dispatchers.IO) { vault.delete(entry.id) }
                        // Matching by id also drops duplicates of the entry, and the
                        // SnapshotStateList change triggers recomposition.
                        entries.removeAll { it.first.id == entry.id }
                    }
                },
                modifier = Modifier.align(Alignment.TopEnd).size(48.dp),
            ) { Text("") }
        }
    }
}
