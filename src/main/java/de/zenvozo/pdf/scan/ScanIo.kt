package de.zenvozo.pdf.scan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import de.zenvozo.pdf.core.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Android-seitige Ausgabe-Helfer: Vorschlagsname und gemerkter Standard-Ordner
 * für die Speichern-Dialoge.
 */
object ScanIo {
    /**
     * Vorschlagsname für die Speichern-Dialoge, minutengenau.
     */
    fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())

    /**
     * ACTION_CREATE_DOCUMENT will `EXTRA_INITIAL_URI` als *Dokument*-URI. Wir
     * merken uns aber den `ACTION_OPEN_DOCUMENT_TREE`-Rückgabewert als
     * tree-URI, den bauen wir hier auf den vollen Dokument-URI des
     * ausgewählten Ordners um.
     */
    fun initialDocumentUri(): Uri? {
        val raw = Prefs.defaultFolder ?: return null
        // A malformed stored string or a non-tree URI throws here, and the result is then null.
        return runCatching {
            val tree = Uri.parse(raw)
            DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
        }.getOrNull()
    }

    /**
     * `ACTION_OPEN_DOCUMENT_TREE`'s `EXTRA_INITIAL_URI` erwartet eine tree-URI,
     * kein Dokument; den gesetzten Ordner müssen wir daher als tree wiederholen.
     */
    fun initialTreeUri(): Uri? = Prefs.defaultFolder?.let { runCatching { Uri.parse(it) }.getOrNull() }

    /** CreateDocument-Vertrag für PDFs, der den Picker im gemerkten Standard-Ordner öffnet. */
    class CreatePdf : ActivityResultContracts.CreateDocument("application/pdf") {
        override fun createIntent(context: Context, input: String): Intent =
            super.createIntent(context, input).apply {
                // The extra is set only when the stored folder resolves; otherwise the picker
                // opens at its own default.
                initialDocumentUri()?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
            }
    }
}
