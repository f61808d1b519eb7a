/*
 * Opens the save launcher with a suggested name made from the document's name, a space and the
 * localized extract suffix.
 */
package de.zenvozo.pdf.pages

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.viewer.Doc

internal suspend fun extractLaunch(saveExtract: ManagedActivityResultLauncher<String, Uri?>, doc: Doc, context: Context) =
    saveExtract.launch(Saf.withSuffix(doc.name, " " + context.getString(R.string.pg_extract_suffix)))
