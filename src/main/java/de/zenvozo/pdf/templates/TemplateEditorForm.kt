/*
 * Builds the scrolling editor form for one template: it chooses sections by template kind and
 * draws them in Column order. Each section gets the document to display plus the onChange
 * callback. The export section is wired to templateEditorStartExport together with the states,
 * scope and launchers it needs. All state comes from the caller. The form reads it and passes it
 * on, and its only direct write is setting showCustomersState when the recipient section asks for
 * customers.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.company.CompanyData
import kotlinx.coroutines.CoroutineScope

/**
 * Of effective, only sender and vatMode are used, and only in company mode while the sender
 * override is off.
 */
internal class TemplateEditorForm(
    private val formContext: FormContext,
    private val doc: DocData,
    private val effective: DocData,
    private val onChange: (DocData) -> Unit,
    private val onOverride: (Boolean) -> Unit,
    private val kind: TemplateKind,
    private val docState: MutableState<DocData?>,
    private val companyDataState: State<CompanyData?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pendingTypeState: MutableState<String?>,
    private val xmlLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val overrideSenderState: MutableState<Boolean>,
    private val showCustomersState: MutableState<Boolean>,
    private val problemsState: MutableState<List<Problem>?>,
    private val messageState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The scroll state is remembered, so the scroll position survives recomposition while the
        // form is shown.
        val scrollState = rememberScrollState()
        Column(
            modifier
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // In company mode the sender and VAT mode come from the company data unless overridden
                val doc = if (formContext.companyMode && !overrideSenderState.value) doc.copy(sender = effective.sender, vatMode = effective.vatMode) else doc
                // Every section below receives the shadowing doc, so company mode without override
                // shows the company sender and VAT mode instead of the stored ones.
                DocumentSection(doc, formContext, onChange)
                SenderSection(doc, formContext, onChange, onOverride)
                // remember without keys keeps the same lambda instance across recompositions. Its
                // only effect is to set showCustomersState to true.
                RecipientSection(doc, formContext, onChange, remember {
                    { showCustomersState.value = true }
                })
                // LETTER and RECEIPT each get one dedicated section. Any other kind gets items and
                // texts, tax and totals only when pricesShown is true, and a payment section only
                // for INVOICE.
                when (kind) {
                    TemplateKind.LETTER -> LetterSection(doc, onChange)
                    TemplateKind.RECEIPT -> ReceiptSection(doc, formContext, onChange)
                    else -> {
                        ItemsSection(doc, formContext, onChange)
                        if (doc.pricesShown) TaxSection(doc, formContext, onChange)
                        if (kind == TemplateKind.INVOICE) PaymentSection(doc, formContext, onChange)
                        TextsSection(doc, onChange); if (doc.pricesShown) TotalsSection(doc, formContext)
                    }
                }
                // The lambda is rebuilt when any listed key changes. At export time it reads the
                // document from docState rather than from the doc displayed here, and passes along
                // the chosen ExportType.
                ExportSection(doc, remember(docState, companyDataState, scope, kind, context, pendingTypeState, xmlLauncher, pdfLauncher) {
                    { type: ExportType ->
                        templateEditorStartExport(scope, docState, companyDataState, overrideSenderState, problemsState, kind, context, messageState, pendingTypeState, xmlLauncher, pdfLauncher, type)
                    }
                })
        }
    }
}
