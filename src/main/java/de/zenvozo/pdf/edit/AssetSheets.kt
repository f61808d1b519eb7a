/*
 * Builds the editor's bottom sheets for choosing a signature, a stamp or a logo placement, and
 * reports each choice through callbacks instead of drawing it here. The signature and stamp sheets
 * share VaultRow, which lists saved images from a vault and reloads whenever its refresh counter
 * changes. Each of those sheets keeps its own counter and bumps it after a new image is stored, so
 * the row picks up the addition. Images picked from the system photo picker go to helpers launched
 * on the sheet's coroutine scope. The signature sheet first shows a notice until Prefs records it
 * as confirmed, and LogoSheet only gathers placement settings and returns them on confirm.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.sign.ImageVault
import de.zenvozo.pdf.sign.SignatureDrawDialog
import de.zenvozo.pdf.sign.SignatureStore
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.SectionTitle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Eight preset stamps, each with a string resource for its label and a flag read as withDate when
 * a tile is tapped; four of them (paid, received, approved, cancelled) add today's date.
 * StampSheet lays them out two per row in this order, so reordering the list also moves the tiles.
 */
val BuiltinStamps = listOf(
    BuiltinStamp(R.string.stamp_paid, true),
    BuiltinStamp(R.string.stamp_checked, false),
    BuiltinStamp(R.string.stamp_draft, false),
    BuiltinStamp(R.string.stamp_copy, false),
    BuiltinStamp(R.string.stamp_received, true),
    BuiltinStamp(R.string.stamp_approved, true),
    BuiltinStamp(R.string.stamp_confidential, false),
    BuiltinStamp(R.string.stamp_cancelled, true),
)

/**
 * Formats the current date from the system clock and default time zone as two-digit day, two-digit
 * month and four-digit year, separated by dots, whatever the device locale.
 */
fun today(): String = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

/**
 * Hinweis zur elektronischen Signatur; wird gezeigt, solange er noch nicht
 * bestätigt wurde.
 */
@Composable
fun SignatureNoticeDialog(onOk: () -> Unit) {
    // Both tapping OK and dismissing the dialog call onOk, so any way of closing it counts as
    // confirmation for the caller.
    AlertDialog(
        onDismissRequest = onOk,
        confirmButton = {
            TextButton(onClick = onOk) { Text(stringResource(R.string.ok)) }
        },
        title = { Text(stringResource(R.string.sig_notice_title)) },
        text = {
            Column {
                Text(stringResource(R.string.sig_notice))
                // The leading newline in the string puts a blank line between the general notice
                // and the bold legal text.
                Text(
                    "\n${stringResource(R.string.sig_notice_law)}",
                    fontWeight = FontWeight.Bold,
                )
            }
        },
    )
}

// Dekodiert ein Bild; große Bilder werden in Zweierpotenzen herunterskaliert.
internal fun decodeUri(context: Context, uri: Uri): Bitmap? = runCatching {
    // First pass with inJustDecodeBounds only fills outWidth and outHeight and returns no bitmap,
    // so the real size is known before any pixels are allocated.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    var sample = 1
    // Doubles the sample size until the longer side divided by it is at most 3000. For a 7000 x
    // 5000 image: 7000 > 3000 gives 2, 3500 > 3000 gives 4, 1750 stops, so it decodes at about
    // 1750 x 1250. If the bounds could not be read, the sizes are not positive and the sample
    // stays 1.
    while (max(opts.outWidth, opts.outHeight) / sample > 3000) sample *= 2
    // The stream is opened a second time because the first pass has already consumed it. A null
    // stream, an exception or a failed decode all end as null through runCatching.
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}.getOrNull()

// ----------------------------------------------------------------- Signature

@Composable
fun SignatureSheet(
    onDismiss: () -> Unit,
    onPick: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var drawing by remember { mutableStateOf(false) }
    // Counter passed to VaultRow as its refresh key; incrementing it restarts the row's
    // LaunchedEffect, which reloads the saved signatures.
    val newEntry = remember { mutableIntStateOf(0) }
    // Hinweis erscheint, solange er noch nicht bestätigt wurde.
    var needsNotice by remember { mutableStateOf(!Prefs.signatureNoticeShown) }

    // In the picker callback the counter is bumped inside the same coroutine, after pickSignature
    // returns, so the reload runs only once that call has finished.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        // pickSignature removes the white background and saves the import for next time.
        if (uri != null) scope.launch { pickSignature(onPick, context, uri); newEntry.intValue++ }
    }

    if (needsNotice) {
        SignatureNoticeDialog {
            // Writing the preference first means later openings of the sheet start with
            // needsNotice false and skip the dialog.
            Prefs.signatureNoticeShown = true
            needsNotice = false
        }
    }

    // The sheet is composed even while the notice is open, so the notice dialog appears on top of
    // it rather than replacing it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(stringResource(R.string.ed_signature), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            NoticeBox(
                stringResource(R.string.sig_notice_short),
            )

            SectionTitle(stringResource(R.string.ed_saved_signatures))
            val vault = SignatureStore.signatures
            // Tapping a saved signature hands its bitmap straight to onPick, the same callback a
            // fresh drawing or import ends in.
            VaultRow(vault, newEntry.intValue) { bmp -> onPick(bmp) }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { drawing = true }) {
                    Text(stringResource(R.string.ed_draw_new))
                }
                OutlinedButton(onClick = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                }) {
                    Text(stringResource(R.string.ed_import_image))
                }
            }
        }
    }

    if (drawing) {
        // The draw dialog is a separate composable outside the sheet and is shown only while
        // drawing is true; both finishing and cancelling reset that flag.
        SignatureDrawDialog(
            onDone = { bmp ->
                drawing = false
                // Saves the drawing, then bumps the counter so VaultRow reloads and shows it.
                scope.launch { updateSignatureSheet(onPick, bmp, context, newEntry) }
            },
            onDismiss = { drawing = false },
        )
    }
}

/**
 * Shows a vault's saved images as a horizontal row of tappable tiles, each with a delete button.
 * Tapping a tile passes its bitmap to onPick.
 */
@Composable
private fun VaultRow(
    vault: ImageVault,
    refresh: Int,
    onPick: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    // Remembered without a key, so the list survives recomposition and is only refilled by the
    // effect below or shrunk by deletions.
    val entries = remember { mutableStateListOf<Pair<ImageVault.Entry, android.graphics.Bitmap>>() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(refresh) {
        // Listing and decoding run on the IO dispatcher; entries whose bitmap comes back null are
        // dropped by mapNotNull, so they never appear as empty tiles.
        val loaded = withContext(Dispatchers.IO) {
            vault.list().mapNotNull { e -> vault.loadBitmap(e, context, 400)?.let { e to it } }
        }
        // The list is cleared and refilled only after loading finishes, so the old tiles stay
        // visible until the new set replaces them in one step.
        entries.clear()
        entries.addAll(loaded)
    }
    // With no saved entries the row draws nothing at all, not even an empty placeholder.
    if (entries.isEmpty()) return
    androidx.compose.foundation.lazy.LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying items by entry id keeps each tile tied to its entry when others are added or
        // removed.
        items(entries, key = { it.first.id }) { item ->
            val (entry, bmp) = item
            Box(
                contentAlignment = Alignment.TopEnd,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onPick(bmp) },
            ) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = stringResource(R.string.ed_use_saved),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(88.dp),
                )
                IconButton(
                    onClick = {
                        scope.launch {
                            // The vault entry is deleted first on IO; the tile is removed only
                            // afterwards, so an exception in delete leaves it on screen.
                            withContext(Dispatchers.IO) { vault.delete(entry.id) }
                            // The pair rebuilt from the same entry and bitmap objects compares
                            // equal to the stored one, so exactly that tile is removed.
                            entries.remove(entry to bmp)
                        }
                    },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.remove),
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

// --------------------------------------------------------------------- Stamps

@Composable
fun StampSheet(
    onDismiss: () -> Unit,
    onText: (label: String, date: String, color: Int) -> Unit,
    onImage: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stamp colour is kept as an ARGB Int; it colours the built-in tile borders and labels, and
    // the same Int is passed to onText.
    var color by remember { mutableIntStateOf(stampColors[0]) }
    var custom by remember { mutableStateOf("") }
    var customDate by remember { mutableStateOf(true) }
    // Refresh counter for the image-stamp row; pickStamp receives it so the reload happens after
    // the stamp is stored.
    val newEntry = remember { mutableIntStateOf(0) }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        // pickStamp removes the white background, saves the stamp and reloads the list; an
        // unreadable image changes nothing.
        if (uri != null) scope.launch { pickStamp(onImage, context, uri, newEntry) }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Vertical scrolling is needed because colours, built-in tiles, the custom field and the
        // image row together can exceed the sheet height.
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(stringResource(R.string.ed_stamps), style = MaterialTheme.typography.titleLarge)

            Spacer(Modifier.height(8.dp))
            ColorRow(stampColors, color) { color = it }

            SectionTitle(stringResource(R.string.ed_builtin_stamps))
            // Labels are resolved once during composition, and the click lambdas below capture the
            // resolved text for onText.
            val builtinLabels = BuiltinStamps.map { stringResource(it.label) }
            BuiltinStamps.chunked(2).forEachIndexed { row, chunk ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(vertical = 6.dp),
                ) {
                    // row * 2 + col recovers the flat index into BuiltinStamps; for example, row
                    // 2, column 1 gives index 5, the approved stamp.
                    chunk.forEachIndexed { col, s ->
                        val label = builtinLabels[row * 2 + col]
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .weight(1f)
                                .height(56.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .border(2.dp, androidx.compose.ui.graphics.Color(color), RoundedCornerShape(10.dp))
                                .clickable { onText(label, if (s.withDate) today() else "", color) },
                        ) {
                            Text(
                                label,
                                color = androidx.compose.ui.graphics.Color(color),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                    }
                }
            }

            SectionTitle(stringResource(R.string.ed_custom_stamp))
            OutlinedTextField(
                value = custom,
                onValueChange = { custom = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.ed_custom_stamp)) },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = customDate, onCheckedChange = { customDate = it })
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.ed_with_date))
                Spacer(Modifier.weight(1f))
                // The button stays disabled for blank input, so onText never receives an empty
                // custom label.
                Button(
                    enabled = custom.isNotBlank(),
                    onClick = { onText(custom.trim().uppercase(Locale.ROOT), if (customDate) today() else "", color) },
                ) { Text(stringResource(R.string.ed_place)) }
            }

            SectionTitle(stringResource(R.string.ed_image_stamps))
            val vault = SignatureStore.stamps
            // Image stamps go through onImage rather than onText, since they carry a bitmap
            // instead of a label and date.
            VaultRow(vault, newEntry.intValue) { onImage(it) }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = {
                picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }) { Text(stringResource(R.string.ed_import_image)) }
        }
    }
}

// ----------------------------------------------------------------------- Logo

@Composable
fun LogoSheet(
    onDismiss: () -> Unit,
    onPlace: (position: LogoPos, rel: Float, opacity: Float, allPages: Boolean) -> Unit,
) {
    // Starts in the top right corner with rel 0.22 and full opacity; these values are only sent
    // when Place is pressed.
    var position by remember { mutableStateOf(LogoPos.TopRight) }
    var rel by remember { mutableFloatStateOf(0.22f) }
    var opacity by remember { mutableFloatStateOf(1f) }
    var allPages by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 16.dp)) {
            Text(stringResource(R.string.ed_logo), style = MaterialTheme.typography.titleLarge)
            SectionTitle(stringResource(R.string.ed_position))
            ChipRow(
                listOf(
                    LogoPos.TopLeft to stringResource(R.string.ed_pos_top_left),
                    LogoPos.TopRight to stringResource(R.string.ed_pos_top_right),
                    LogoPos.BottomCenter to stringResource(R.string.ed_pos_footer),
                    LogoPos.Watermark to stringResource(R.string.ed_pos_watermark),
                ),
                position,
            ) {
                // Choosing Watermark sets rel 0.6 and opacity 0.12. Choosing another position
                // resets rel to 0.22 and opacity to 1 only when opacity is below 0.3: leaving
                // Watermark at 0.12 restores both, while a corner with opacity 0.8 keeps the
                // user's size.
                position = it
                if (it == LogoPos.Watermark) { rel = 0.6f; opacity = 0.12f }
                else if (opacity < 0.3f) { rel = 0.22f; opacity = 1f }
            }
            // The percentage is truncated, not rounded; rel 0.6 shows as 60.
            Text(stringResource(R.string.ed_size_pct, (rel * 100).toInt()), style = MaterialTheme.typography.labelMedium)
            Slider(value = rel, onValueChange = { rel = it }, valueRange = 0.08f..0.9f)
            Text(stringResource(R.string.ed_opacity_pct, (opacity * 100).toInt()), style = MaterialTheme.typography.labelMedium)
            // The lower bound of 0.05 keeps the logo from being made fully transparent with the
            // slider.
            Slider(value = opacity, onValueChange = { opacity = it }, valueRange = 0.05f..1f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = allPages, onCheckedChange = { allPages = it })
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.ed_all_pages))
            }
            Spacer(Modifier.height(12.dp))
            // All four current settings go to onPlace together; allPages is passed unchanged for
            // the caller to apply.
            Button(onClick = { onPlace(position, rel, opacity, allPages) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.ed_place))
            }
        }
    }
}
