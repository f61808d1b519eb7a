/*
 * Draws a fixed-size, rounded, outlined tile with a plus icon. Tapping it sets the shared
 * ScanViewModel to a new camera mode so another page can be captured. Taps are ignored while
 * vm.working is true, so a running job can't be interrupted by a mode switch.
 */
package de.zenvozo.pdf.scan

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/** "Add page" tile in the review strip; switches back to the camera. */
@Composable
private fun LazyItemScope.AddPageItem(vm: ScanViewModel) {
    // The label is read here in composable scope because stringResource can't be called inside the
    // semantics block. It serves as the tile's accessibility text, which is why the icon passes a
    // null description.
    val desc = stringResource(R.string.scan_add_page)
    // Clip and border use the same 8 dp shape, so the outline follows the rounded corners. Each
    // click builds a new ScanMode.Camera instance.
    Box(
        modifier = Modifier
            .size(56.dp, 72.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            .clickable(enabled = !vm.working) { vm.mode = ScanMode.Camera() }
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
}
