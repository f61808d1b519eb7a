package de.zenvozo.pdf.templates

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.ui.userMessage
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.net.ApiError
import de.zenvozo.pdf.net.netMessage
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State

/**
 * The editor's export button: validates the company-applied document first (e-invoice formats
 * check more than plain PDF); only a clean document gets a number and goes to the file picker.
 */
internal fun templateEditorStartExport(
    scope: CoroutineScope,
    docState: MutableState<DocData?>,
    companyDataState: State<CompanyData?>,
    overrideSenderState: MutableState<Boolean>,
    problemsState: MutableState<List<Problem>?>,
    kind: TemplateKind,
    context: Context,
    messageState: MutableState<String?>,
    pendingTypeState: MutableState<String?>,
    xmlLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    type: ExportType,
) {
    val current = docState.value ?: return
    val applied = applyCompany(current, companyDataState.value, overrideSenderState.value)
    // Validation runs on the company-applied document, the same one the editor shows. The flag
    // is true for every export type except PDF.
    val found = Validation.validate(applied, InvoiceCalc.calc(applied), type != ExportType.PDF)
    if (found.isNotEmpty()) {
        problemsState.value = found
        return
    }
    scope.launch {
        startExport(current, kind, context, applied, type, companyDataState, messageState, docState, pendingTypeState,
            overrideSenderState, xmlLauncher, pdfLauncher)
    }
}

/**
 * Starts an export of [eff] as [type]. A numbered document without a number
 * first gets one, which is stored in the working copy and saved as draft;
 * then the file picker for the export opens.
 */
internal suspend fun CoroutineScope.startExport(
    d: DocData,
    kind: TemplateKind,
    context: Context,
    eff: DocData,
    type: ExportType,
    companyData: State<CompanyData?>,
    message: MutableState<String?>,
    doc: MutableState<DocData?>,
    pendingType: MutableState<String?>,
    overrideSender: MutableState<Boolean>,
    xmlLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    // Only a blank number is filled in; a kind that isn't numbered keeps its blank number and goes
    // straight to export.
    val number = d.number.ifBlank {
        if (!kind.numbered) {
            d.number
        } else {
            val company = companyData.value != null
            val assigned = try {
                withContext(Dispatchers.IO) {
                    fetchNumber(company, kind)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine isn't reported as a failed
                // number fetch.
                throw e
            } catch (e: ApiError) {
                // The server's answer (licence ended, no company, ...) has its own text; an
                // ApiError is an IOException too, so it is told apart before the offline case.
                message.value = e.netMessage(context)
                return
            } catch (_: IOException) {
                message.value = context.getString(
                    if (company) R.string.tpl_err_company_number_offline
                    else R.string.tpl_err_number_not_saved,
                )
                // Nothing is stored and no picker opens when no number could be obtained.
                return
            } catch (e: Exception) {
                message.value = context.getString(R.string.err_generic, e.userMessage())
                return
            }
            // Builds on the current working copy so edits made since `d` was read are kept; falls
            // back to `d` if none exists.
            val numbered = (doc.value ?: d).copy(number = assigned)
            doc.value = numbered
            withContext(Dispatchers.IO) {
                TemplateStore.saveDraft(context, numbered)
            }
            assigned
        }
    }
    val ready = eff.copy(number = number)
    // Set before launching so the picker result knows the type; cleared again if the launch
    // throws.
    pendingType.value = type.name
    val suggested = TemplateExport.fileName(
        templateInput(
            context = context,
            overrideSender = overrideSender,
            d = ready,
            number = number,
            logo = null,
        ),
        type,
    )
    runCatching {
        if (type == ExportType.CII) xmlLauncher.launch(suggested)
        else pdfLauncher.launch(suggested)
    }.onFailure {
        pendingType.value = null
        message.value = context.getString(R.string.tpl_err_no_picker)
    }
}

private suspend fun fetchNumber(company: Boolean, kind: TemplateKind): String {
    if (!company) return TemplateStore.numbers.sequence(kind).issue()
    return try {
        CompanyStore.nextNumber(kind.apiKind)
    } catch (e: ApiError.UnknownInstall) {
        // Credential and company errors skip the local fallback below and reach the caller
        // unchanged.
        throw e
    } catch (e: ApiError.Http) {
        throw e
    } catch (_: Exception) {
        // Without the company service only non-invoice kinds fall back to a local number.
        if (kind != TemplateKind.INVOICE) {
            TemplateStore.numbers.sequence(kind).issue()
        } else {
            // Surfaces in the caller as the offline message.
            throw IOException("number fetch failed")
        }
    }
}
