/*
 * Saves a bitmap into the stamps vault of SignatureStore and returns the new vault entry.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap

import de.zenvozo.pdf.sign.ImageVault
import de.zenvozo.pdf.sign.SignatureStore

fun saveStampPick(context: Context, bmp: Bitmap): ImageVault.Entry =
    SignatureStore.stamps.save(context, bmp)
