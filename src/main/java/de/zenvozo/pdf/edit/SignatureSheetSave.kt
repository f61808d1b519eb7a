/*
 * Stores a signature-sheet bitmap unchanged in the signatures vault and returns the new entry.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap

import de.zenvozo.pdf.sign.ImageVault
import de.zenvozo.pdf.sign.SignatureStore

fun saveSignatureSheetBitmap(context: Context, bmp: Bitmap): ImageVault.Entry =
    SignatureStore.signatures.save(context, bmp)
