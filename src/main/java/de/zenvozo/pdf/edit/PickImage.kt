package de.zenvozo.pdf.edit

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the picked image off the main thread and adds it, selected, as a picture on the current page. */
internal suspend fun pickImage(state: EditorState, context: Context, uri: Uri) {
    // If decoding fails, the function returns before adding anything.
    val bmp = withContext(Dispatchers.IO) { decodeImage(context, uri) } ?: return
    val key = ImageBank.put(bmp)
    val w = 0.5f
    // The height follows the bitmap's aspect ratio, scaled by 0.7. A 1000x2000 image gives 0.5 × 2
    // × 0.7 = 0.7.
    val h = w * (bmp.height.toFloat() / bmp.width) * 0.7f     // image-space to norm ratio
    state.add(
        ImageItem(
            newId(), state.page,
            RectN(0.25f, 0.30f, 0.25f + w, 0.30f + h),
            key, ImageKind.Picture,
        ),
        select = true,
    )
    state.tool = Tool.Select
}
