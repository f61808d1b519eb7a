package de.zenvozo.pdf.tools.images

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import de.zenvozo.pdf.scan.BitmapIo

/** Thumbs werden via [BitmapIo] dekodiert; Fehler ergeben null. */
internal suspend fun loadThumb(ctx: Context, item: ImageItem): ImageBitmap? = runCatching {
    // Both a thrown failure and a null decode give null; 200 keeps thumbs far smaller than the
    // 3000 used for export.
    BitmapIo.decodeUri(ctx, item.uri, 200)?.asImageBitmap()
}.getOrNull()
