package de.zenvozo.pdf.templates

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt im Hintergrund die Anfangsdaten des Editors (nur falls noch keine gesetzt sind)
 * und danach die Kundenliste.
 */
internal class TemplateEditorLoader(
    private val context: Context,
    private val kind: TemplateKind,
    private val docState: MutableState<DocData?>,
    private val customersState: MutableState<List<Party>>,
) {
    suspend fun load() {
        val initial = withContext(Dispatchers.IO) { loadInitial(context, kind) }
        // Data set while loading, for example by the user, is kept; the loaded value fills only an
        // empty state.
        if (docState.value == null) docState.value = initial
        // Customers load after the initial data, not in parallel.
        customersState.value = withContext(Dispatchers.IO) { TemplateStore.customers(context) }
    }
}
