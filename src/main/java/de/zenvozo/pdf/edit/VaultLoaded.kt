/*
 * Lists a vault's entries and loads each one's bitmap, returning entry and bitmap pairs in list
 * order.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap

import de.zenvozo.pdf.sign.ImageVault

fun loadVaultEntries(
    vault: ImageVault,
    context: Context
): List<Pair<ImageVault.Entry, Bitmap>> {
    val result = mutableListOf<Pair<ImageVault.Entry, Bitmap>>()
    // Entries whose bitmap loads as null are skipped, so the result can be shorter than the list.
    vault.list().forEach { entry ->
        vault.loadBitmap(entry, context, 400)?.let { bmp -> result.add(entry to bmp) }
    }
    return result
}
