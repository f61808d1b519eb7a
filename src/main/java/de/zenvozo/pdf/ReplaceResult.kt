package de.zenvozo.pdf

import android.content.Context
import de.zenvozo.pdf.viewer.Doc
import java.io.File

// handleTool: übernimmt die geflachte Datei als Arbeitsdatei und meldet per Toast, ob Formulare vorhanden waren
internal fun replaceResult(out: File?, toast: (String) -> Unit, context: Context, d: Doc) {
    toast(context.getString(
        if (out == null) R.string.vw_no_forms else {
            // The work file is replaced only when flattening returned a file; null means no forms.
            d.replaceWork(out); R.string.vw_forms_flattened
        }))
}
