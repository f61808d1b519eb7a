/*
 * Saves a finished signature bitmap on the IO dispatcher, then bumps the refresh counter and hands
 * the bitmap to onPick.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateSignatureSheet(
    onPick: (Bitmap) -> Unit,
    bmp: Bitmap,
    context: Context,
    refresh: MutableIntState
) {
    // The save finishes before the counter changes, so a reload triggered by the bump can include
    // the new entry.
    withContext(Dispatchers.IO) { saveSignatureSheetBitmap(context, bmp) }
    // Bump the refresh counter so the saved-signatures row reloads
    refresh.intValue++
    onPick(bmp)
}
