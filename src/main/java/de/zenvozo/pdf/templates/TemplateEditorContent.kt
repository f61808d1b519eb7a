/*
 * Lays out the template editor from a document snapshot and shared state holders that the caller
 * passes in. On each recomposition it builds a FormContext from the company data, the sender
 * override flag and the customer list. It then wraps the form and the preview as lambdas that take
 * a Modifier and hands both, with the tab state, to TemplateEditorBoxContent to place. Form edits
 * go back into docState, and preview page changes go into previewPageState.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.ui.BusyOverlay
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the template editor: form and preview once the document is loaded,
 * a progress indicator until then, and the busy overlay on top.
 */
internal class TemplateEditorContent(
    private val current: DocData?,
    private val effective: DocData?,
    private val numberText: String,
    private val totals: Totals,
    private val docState: MutableState<DocData?>,
    private val companyDataState: State<CompanyData?>,
    private val busy: Busy,
    private val overrideSenderState: MutableState<Boolean>,
    private val customersState: MutableState<List<Party>>,
    private val kind: TemplateKind,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pendingTypeState: MutableState<String?>,
    private val xmlLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showCustomersState: MutableState<Boolean>,
    private val problemsState: MutableState<List<Problem>?>,
    private val messageState: MutableState<String?>,
    private val previewState: MutableState<TemplateExport.Preview?>,
    private val previewErrorState: MutableState<String?>,
    private val previewPageState: MutableIntState,
    private val tabState: MutableIntState
) {

    @Composable
    operator fun invoke(pad: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Both snapshots are needed, so a loaded current document without an effective one
            // still shows only the spinner.
            if (current != null && effective != null) {
                // Rebuilt on every recomposition from state reads. Company mode follows only from
                // company data being present, and without that data the name is empty and small
                // business is false.
                val formContext = FormContext(
                    companyMode = companyDataState.value != null,
                    companyName = companyDataState.value?.company?.name.orEmpty(),
                    companySmallBusiness = companyDataState.value?.company?.smallBusiness == true,
                    overrideSender = overrideSenderState.value,
                    numberText = numberText,
                    totals = totals,
                    hasCustomers = customersState.value.isNotEmpty()
                )
                // Wrapped as a Modifier-taking lambda so the box content decides size and
                // placement. Turning the override on saves the flag under PREF_OVERRIDE and, if
                // company data is loaded, replaces the sender with one built from the company.
                // Turning it off only saves the flag and leaves the current sender in place.
                val formContent: @Composable (Modifier) -> Unit = { m ->
                    TemplateEditorForm(
                        formContext = formContext,
                        doc = current,
                        effective = effective,
                        onChange = { docState.value = it },
                        onOverride = { v ->
                            overrideSenderState.value = v
                            Prefs.putBool(PREF_OVERRIDE, v)
                            companyDataState.value?.let { d ->
                                if (v) docState.value = current.copy(sender = senderFromCompany(d))
                            }
                        },
                        kind = kind,
                        docState = docState,
                        companyDataState = companyDataState,
                        scope = scope,
                        context = context,
                        pendingTypeState = pendingTypeState,
                        xmlLauncher = xmlLauncher,
                        pdfLauncher = pdfLauncher,
                        overrideSenderState = overrideSenderState,
                        showCustomersState = showCustomersState,
                        problemsState = problemsState,
                        messageState = messageState,
                    )(m)
                }
                // Passes the current preview and error values straight through, and the page the
                // pane reports is stored in previewPageState for other code to read.
                val previewContent: @Composable (Modifier) -> Unit = { m ->
                    PreviewPane(
                        previewState.value,
                        previewErrorState.value,
                        m,
                        onPage = { p -> previewPageState.intValue = p }
                    )
                }
                // Content runs inside the BoxWithConstraints scope, so TemplateEditorBoxContent
                // can use the available size together with tabState when arranging the two
                // lambdas.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    with(TemplateEditorBoxContent(formContent, previewContent, tabState)) { Content() }
                }
            } else {
                // Shown while either snapshot is still null.
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // Placed last in the Box so it is drawn above the form, the preview or the spinner.
            BusyOverlay(busy)
        }
    }
}
