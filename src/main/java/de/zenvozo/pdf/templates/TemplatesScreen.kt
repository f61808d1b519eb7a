/*
 * Lets the user pick a business document type, then edit, preview and export that document.
 * TemplatesScreen keeps the chosen kind in saveable state and switches between TemplateList and
 * TemplateEditor. The editor holds the document in a MutableState and derives an effective copy in
 * which the company's sender block and VAT mode replace the document's own, unless the override
 * preference is set. Totals, the shown number, the footer and the preview all come from that
 * effective copy. Export is two-step: the export type is stored before the file picker opens, and
 * onPicked reads it back when a URI arrives. Drafts are saved on every change and once more when
 * the editor leaves.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AssignmentTurnedIn
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.company.legalFooterLines
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.ui.ActionRow
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Business documents: a list of template types, and the editor for the chosen one.
 *
 * [kind] opens the screen directly on that document type. [data] is handed to the
 * editor only while the open type is still that same [kind].
 */
@Composable
fun TemplatesScreen(
    onBack: () -> Unit,
    onOpenPdf: (Uri) -> Unit,
    kind: TemplateKind? = null,
    data: DocData? = null,
) {
    // The open type survives rotation and process death; null shows the list.
    val saved = rememberSaveable { mutableStateOf(kind?.name) }
    // The kind is held by its enum name, so the saveable holder stores a plain String; a null
    // result from of() shows the list.
    val selected = TemplateKind.of(saved.value)
    if (selected == null) {
        // Picking a card stores its name, and the next recomposition takes the editor branch.
        TemplateList(onBack) { saved.value = it.name }
    } else {
        // System back returns to the list instead of leaving the screen.
        BackHandler { saved.value = null }
        // Example: the screen opens with kind INVOICE and some data, and the user goes back and
        // picks OFFER, so the editor gets null and loads the stored draft instead; picking INVOICE
        // again hands the same data over once more.
        TemplateEditor(selected, { saved.value = null }, onOpenPdf, data = data.takeIf { selected == kind })
    }
}

/**
 * The when has no else, so a new TemplateKind will not compile until it gets a title here; the
 * descriptions and icons below follow the same rule.
 */
@StringRes
fun kindTitle(kind: TemplateKind): Int =
    when (kind) {
        TemplateKind.INVOICE -> R.string.tpl_kind_invoice
        TemplateKind.OFFER -> R.string.tpl_kind_offer
        TemplateKind.DELIVERY -> R.string.tpl_kind_delivery
        TemplateKind.ORDER -> R.string.tpl_kind_order
        TemplateKind.LETTER -> R.string.tpl_kind_letter
        TemplateKind.RECEIPT -> R.string.tpl_kind_receipt
    }

/**
 * Secondary line of each card in the template list.
 */
@StringRes
private fun kindDescription(kind: TemplateKind): Int =
    when (kind) {
        TemplateKind.INVOICE -> R.string.tpl_kind_invoice_desc
        TemplateKind.OFFER -> R.string.tpl_kind_offer_desc
        TemplateKind.DELIVERY -> R.string.tpl_kind_delivery_desc
        TemplateKind.ORDER -> R.string.tpl_kind_order_desc
        TemplateKind.LETTER -> R.string.tpl_kind_letter_desc
        TemplateKind.RECEIPT -> R.string.tpl_kind_receipt_desc
    }

/**
 * Each kind gets its own outlined icon for its card.
 */
private fun kindIcon(kind: TemplateKind): ImageVector =
    when (kind) {
        TemplateKind.INVOICE -> Icons.Outlined.Description
        TemplateKind.OFFER -> Icons.Outlined.RequestQuote
        TemplateKind.DELIVERY -> Icons.Outlined.LocalShipping
        TemplateKind.ORDER -> Icons.Outlined.AssignmentTurnedIn
        TemplateKind.LETTER -> Icons.Outlined.Email
        TemplateKind.RECEIPT -> Icons.Outlined.Receipt
    }

/**
 * Company data is collected as State and handed to CompanyNotice as that State, so the notice
 * follows later changes to the store.
 */
@Composable
private fun TemplateList(
    onBack: () -> Unit,
    onPick: (TemplateKind) -> Unit,
) {
    val company = CompanyStore.data.collectAsState()
    UcaScreen(stringResource(R.string.tpl_title), onBack) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tells whether the documents are the company's or personal ones.
            item { CompanyNotice(company) }
            // Cards follow listOrder, not the declaration order of TemplateKind.
            items(listOrder) { kind ->
                ActionRow(
                    stringResource(kindTitle(kind)),
                    stringResource(kindDescription(kind)),
                    kindIcon(kind), kindPickAction(onPick, kind),
                )
            }
        }
    }
}

/** Sender block built from saved company data; the employee's phone and e-mail win over the company's. */
internal fun senderFromCompany(data: CompanyData) =
    Sender(
        name = data.company.name,
        street = data.company.street,
        zip = data.company.zip,
        city = data.company.city,
        country = data.company.country.ifBlank { "DE" },
        phone = data.employee.phone.ifBlank { data.company.phone },
        email = data.employee.email.ifBlank { data.company.email },
        web = data.company.web,
        vatId = data.company.vatId,
        taxNo = data.company.taxNo,
        bankName = data.company.bank?.name.orEmpty(),
        iban = data.company.bank?.iban.orEmpty(),
        bic = data.company.bank?.bic.orEmpty(),
        contactName = data.employee.name,
    )

/**
 * Replaces the sender block of [doc] with the company's, unless there is no company
 * data or [override] is on. The company's small-business flag sets
 * [VatMode.SMALL_BUSINESS]; without it a document in that mode falls back to
 * [VatMode.STANDARD], and any other mode is kept.
 */
internal fun applyCompany(
    doc: DocData,
    data: CompanyData?,
    override: Boolean,
): DocData {
    // With no company data, or when the user chose their own sender, the document comes back
    // unchanged, VAT mode included.
    if (data == null || override) return doc
    // Example: smallBusiness true with STANDARD gives SMALL_BUSINESS; smallBusiness false with
    // SMALL_BUSINESS gives STANDARD; smallBusiness false with any other mode keeps that mode.
    val vatMode =
        if (data.company.smallBusiness) {
            VatMode.SMALL_BUSINESS
        } else if (doc.vatMode == VatMode.SMALL_BUSINESS) {
            VatMode.STANDARD
        } else {
            doc.vatMode
        }
    // Only sender and vatMode change; every other field is copied from doc as it is.
    return doc.copy(sender = senderFromCompany(data), vatMode = vatMode)
}

// The legal footer comes from the same source as the sender block.
private fun footerFor(
    doc: DocData,
    data: CompanyData?,
    override: Boolean,
    labels: PdfLabels,
): List<String> =
    if (data != null && !override) {
        // Company data brings its own legal footer lines; otherwise the document's sender block
        // builds them with the VAT ID and tax number labels of the document's language.
        data.company.legalFooterLines()
    } else {
        doc.sender.footerLines(labels.vatIdLabel, labels.taxNoLabel)
    }

/** The company's brand colour as RGB, or null unless it is six hex digits. */
private fun accentOf(data: CompanyData?): Int? {
    // Example: " #FF8800 " is trimmed to "#FF8800", loses the "#" and becomes "FF8800"; a missing
    // company or brand colour gives null through the safe calls.
    val hex = data?.company?.brandColor?.trim()?.removePrefix("#") ?: return null
    // A three-digit short form such as "FFF", or an eight-digit value with alpha, is refused here.
    if (hex.length != 6) return null
    // Non-hex characters give null; "FF8800" parses to 16746496, and at most six digits always fit
    // a positive Int.
    return hex.toIntOrNull(16)
}

/** What the renderer needs for [d] shown with [number]; the brand colour only applies to the company block. */
internal fun templateInput(
    context: Context,
    overrideSender: MutableState<Boolean>,
    d: DocData,
    number: String,
    logo: Bitmap?,
): RenderInput {
    // Labels follow the document's language, not the app's.
    val renderLabels = TemplateTexts.labels(context, d.language)
    // Reads the store's value at call time, so an export uses whatever company data is current
    // when it runs.
    val current = CompanyStore.data.value
    // Arguments in order: document, computed totals, labels, footer, number, logo, accent. With
    // the override on, no brand colour is passed, because the document's own sender is shown.
    return RenderInput(
        d,
        InvoiceCalc.calc(d),
        renderLabels,
        footerFor(d, current, overrideSender.value, renderLabels),
        number,
        logo,
        if (overrideSender.value) null else accentOf(current),
    )
}

/**
 * The saved draft for [kind], or fresh defaults in the app language; a stored
 * sender block replaces the draft's own.
 */
internal fun loadInitial(
    context: Context,
    kind: TemplateKind,
): DocData {
    // Defaults in the app language are used only when no draft is stored for this kind.
    val draft =
        TemplateStore.loadDraft(context, kind)
            ?: TemplateTexts.defaults(context, kind, TemplateTexts.appLanguage(context))
    // A stored sender block wins over the draft's sender; without one the draft keeps its own.
    val sender = TemplateStore.loadSender(context)
    return if (sender != null) draft.copy(sender = sender) else draft
}

/**
 * Starts the next document of the same kind from fresh defaults. Sender, VAT mode,
 * payment terms, texts, place and signature carry over; items restart with one empty
 * line that keeps the last unit and rate.
 */
internal fun nextDocument(
    context: Context,
    old: DocData,
): DocData {
    // The defaults use the old document's kind and language, so a document in another language
    // stays in that language.
    val fresh = TemplateTexts.defaults(context, old.kind, old.language)
    // Only the fields named here carry over; the recipient and every field not named come from the
    // fresh defaults.
    return fresh.copy(
        sender = old.sender,
        salutation = fresh.salutation,
        signer = old.signer,
        signerTitle = old.signerTitle,
        place = old.place,
        receiptRate = old.receiptRate,
        showPrices = old.showPrices,
        skontoDays = old.skontoDays,
        skontoPercent = old.skontoPercent,
        paymentDays = old.paymentDays,
        exemptionNote = old.exemptionNote,
        vatMode = old.vatMode,
        items =
            if (old.kind.hasItems) {
                // Example: if the last item has unit "HUR" and rate 7, the new line gets "HUR" and
                // 7; with no items it falls back to "C62" and 19.
                listOf(
                    ItemInput(
                        unit = old.items.lastOrNull()?.unit ?: "C62",
                        rate = old.items.lastOrNull()?.rate ?: 19,
                    ),
                )
            } else {
                // Kinds without item lines start with an empty list.
                emptyList()
            },
        closing = old.closing,
        intro = old.intro,
    )
}

/**
 * Owns the editor's state, derives the effective document, number, footer and totals from it, and
 * hosts the dialogs; the body, preview job and loader work on the state holders passed to them.
 */
@Composable
private fun TemplateEditor(
    kind: TemplateKind,
    onBack: () -> Unit,
    onOpenPdf: (Uri) -> Unit,
    data: DocData? = null,
) {
    // The context is captured here for store calls, string lookups and the export.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = rememberBusy()
    val toast = rememberToast()

    // The state holders themselves are handed to the editor body, which reads and writes them.
    val companyState = CompanyStore.data.collectAsState()
    val company by companyState
    // Keyed on kind, so changing the kind resets the document to the handed-in data; null means
    // the loader has not filled it yet.
    val docState = remember(kind) { mutableStateOf(data) }
    var doc by docState
    // The override preference is read once, when the editor first composes; later changes come
    // through this state holder.
    val overrideSenderState = remember { mutableStateOf(Prefs.getBool(PREF_OVERRIDE, false)) }
    val overrideSender by overrideSenderState
    // Export type waiting for the file picker; saved because the picker may outlive the process.
    val pendingTypeState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingType by pendingTypeState
    // A non-null list shows the missing-data dialog below; setting it to null closes it.
    val problemsState = remember { mutableStateOf<List<Problem>?>(null) }
    val problems by problemsState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var exportDone by remember { mutableStateOf<ExportDone?>(null) }
    var showNumbers by remember { mutableStateOf(false) }
    val showCustomersState = remember { mutableStateOf(false) }
    var showCustomers by showCustomersState
    var confirmNext by remember { mutableStateOf(false) }
    val customersState = remember { mutableStateOf(emptyList<Party>()) }
    var customers by customersState
    // The selected tab survives rotation because it is saveable.
    val tabState = rememberSaveable { mutableIntStateOf(0) }

    // This loads only when nothing was handed in, so incoming data is never replaced by the
    // stored draft; saved customers are loaded once per kind.
    LaunchedEffect(kind) { TemplateEditorLoader(context, kind, docState, customersState).load() }

    // Kept up to date without restarting effects, so the dispose handler and the export block read
    // the latest document and company data.
    val latestDoc by rememberUpdatedState(doc)
    val latestCompany by rememberUpdatedState(company)

    // Autosave on every change, and once more when the editor goes away.
    LaunchedEffect(doc) {
        // Nothing is saved while doc is null, so an empty state is never written before the loader
        // has set the document.
        doc?.let {
            TemplateStore.saveDraft(context, it)
            // The sender block is stored on its own only when there is no company data;
            // loadInitial later puts it over a draft.
            if (latestCompany == null) TemplateStore.saveSender(context, it.sender)
        }
    }
    // onDispose runs when the editor leaves composition or the kind changes, and saves the last
    // document seen.
    DisposableEffect(kind) {
        onDispose {
            latestDoc?.let {
                TemplateStore.saveDraft(context, it)
                if (latestCompany == null) TemplateStore.saveSender(context, it.sender)
            }
        }
    }

    // A local copy lets the null check below smart-cast.
    val editing = doc
    // Recomputed only when the document, the company data or the override changes.
    val effective = remember(editing, company, overrideSender) { editing?.let { applyCompany(it, company, overrideSender) } }
    // Keyed on the language alone; with nothing loaded the labels fall back to "de".
    val labels = remember(effective?.language) { TemplateTexts.labels(context, effective?.language ?: "de") }
    // Totals.EMPTY stands in until a document is loaded.
    val totals = remember(effective) { effective?.let { InvoiceCalc.calc(it) } ?: Totals.EMPTY }

    // Example: a numbered kind with number "RE-7" shows "RE-7"; with a blank number and company
    // data it shows the pending label; with neither it shows the next number of the local
    // sequence.
    val number =
        when {
            // Kinds without numbering, and the loading state, show no number.
            effective == null || !kind.numbered -> ""
            effective.number.isNotBlank() -> effective.number
            company != null -> labels.numberPending
            // Peeked, not reserved: showing the next number must not use it up.
            else -> TemplateStore.numbers
                .sequence(kind)
                .peek()
        }
    // Footer lines use the same company-or-own rule as applyCompany, so the preview matches the
    // sender block shown.
    val footer =
        remember(effective, company, overrideSender, labels) {
            effective?.let { footerFor(it, company, overrideSender, labels) } ?: emptyList()
        }

    // Both file launchers deliver their result here.
    fun onPicked(uri: Uri?) {
        // An unknown stored name gives null, and the export is skipped.
        val type = pendingType?.let { runCatching { ExportType.valueOf(it) }.getOrNull() }
        // Cleared before the URI check, so a cancelled picker also drops the pending type.
        pendingType = null
        if (uri != null && type != null) {
            // Runs under the busy indicator; a failure shows a toast with the error's user
            // message.
            busy.run(
                context.getString(R.string.tpl_exporting),
                { t -> toast(context.getString(R.string.err_generic, t.userMessage())) },
            ) {
                // The document is read at run time, after the picker returned; if it is null,
                // nothing is exported.
                val current = latestDoc ?: return@run
                // The file gets the company-applied document, as the preview and the validation do.
                val applied = applyCompany(current, CompanyStore.data.value, overrideSender)
                // The export gets the document's own number rather than the displayed one, and no
                // logo; the result opens the finished dialog.
                exportDone = TemplateExport.export(context, kind, type, uri, templateInput(context, overrideSenderState, applied, current.number, null))
                // The recipient is remembered only if the export returned without throwing.
                TemplateStore.rememberCustomer(context, current.recipient)
                // The list is reloaded so the customers dialog shows the newly remembered
                // recipient.
                customers = TemplateStore.customers(context)
            }
        }
    }

    // The MIME type sets the kind of file the system picker creates; both launchers share
    // onPicked.
    val pdfLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { onPicked(it) }
    val xmlLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/xml")) { onPicked(it) }

    // The preview job writes these holders, and PreviewPane reads them through the editor body.
    val previewState = remember { mutableStateOf<TemplateExport.Preview?>(null) }
    // The current preview page, 0-based.
    val pageState = remember { mutableIntStateOf(0) }
    val previewErrorState = remember { mutableStateOf<String?>(null) }
    // The page is rendered at the screen's pixel width.
    val widthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }

    // Any change to the document, number, footer or page cancels the running render and starts a
    // new one.
    LaunchedEffect(effective, number, footer, pageState.intValue) {
        // The job gets the state holders and writes the bitmap or an error message into them.
        templateEditorPreviewJob(effective, companyState, overrideSenderState, context, number, pageState, previewState, previewErrorState, widthPx)
    }

    UcaScreen(
        stringResource(kindTitle(kind)),
        onBack,
        actions = {
            if (kind.numbered) {
                // The numbers dialog is offered only for kinds that carry a number.
                IconButton(onClick = { showNumbers = true }) {
                    Icon(Icons.Outlined.Tag, contentDescription = stringResource(R.string.tpl_numbers_title))
                }
            }
            IconButton(onClick = { confirmNext = true }, enabled = doc != null) {
                Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.tpl_new_document))
            }
        },
    ) { pad ->
        TemplateEditorContent(
            editing, effective, number, totals, docState, companyState, busy, overrideSenderState, customersState, kind, scope,
            context, pendingTypeState, xmlLauncher, pdfLauncher, showCustomersState, problemsState, errorState, previewState,
            previewErrorState, pageState, tabState,
        )(pad)
    }
    // Closing with either the dismiss request or the button clears the list, which removes the
    // dialog.
    problems?.let { list ->
        AlertDialog(
            onDismissRequest = { problemsState.value = null },
            confirmButton = { ClearProblemsButton(problemsState)() },
            title = { Text(stringResource(R.string.tpl_missing_title)) },
            text = {
                Column {
                    // One line per problem, in the order given.
                    list.forEach { Text(problemText(context, it)) }
                }
            },
        )
    }
    // Any error message set by the editor body shows here until acknowledged.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) { Text(stringResource(android.R.string.ok)) }
            },
            text = { Text(message) },
        )
    }
    // A CII export is XML, so it only gets a toast; every other type is opened as a PDF.
    exportDone?.let { finished ->
        AlertDialog(
            onDismissRequest = { exportDone = null },
            confirmButton = {
                TextButton(onClick = {
                    exportDone = null
                    if (finished.type != ExportType.CII) {
                        // Hands the written file's URI to the caller for viewing.
                        onOpenPdf(finished.uri)
                    } else {
                        // Confirms the save for the XML file.
                        toast(context.getString(R.string.saved))
                    }
                }) { Text(stringResource(R.string.open)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    doc = doc?.let { nextDocument(context, it) }
                    exportDone = null
                }) { Text(stringResource(R.string.tpl_new_document)) }
            },
            title = { Text(stringResource(R.string.tpl_exported_title)) },
            text = { Text(finished.name) },
        )
    }
    // Asks first, because nextDocument replaces the recipient and the items of the current
    // document.
    if (confirmNext) {
        // With no document loaded, confirming leaves doc null.
        AlertDialog(
            onDismissRequest = { confirmNext = false },
            confirmButton = {
                TextButton(onClick = {
                    doc = doc?.let { nextDocument(context, it) }
                    confirmNext = false
                }) { Text(stringResource(R.string.tpl_new_document)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmNext = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.tpl_new_document)) },
            text = {
                doc?.let { Text(stringResource(R.string.tpl_new_document_confirm, stringResource(kindTitle(it.kind)))) }
            },
        )
    }
    // Picking a customer replaces only the recipient; removing one forgets it and reloads the
    // list.
    if (showCustomers) {
        CustomersDialog(
            customers,
            onPick = { p ->
                showCustomers = false
                doc?.let { doc = it.copy(recipient = p) }
            },
            onRemove = { p ->
                scope.launch {
                    // Runs in the composition's scope, so it is cancelled if the editor leaves
                    // first.
                    TemplateStore.forgetCustomer(context, p)
                    customers = TemplateStore.customers(context)
                }
            },
            onDismiss = { showCustomers = false },
        )
    }
    // With company data the dialog shows only a notice instead of editable counters.
    if (showNumbers) {
        NumbersDialog(company != null) { showNumbers = false }
    }
}

/**
 * Shows one rendered page with paging controls and an error notice; page changes go back through
 * onPage.
 */
@Composable
internal fun PreviewPane(
    preview: TemplateExport.Preview?,
    error: String?,
    modifier: Modifier,
    onPage: (Int) -> Unit,
) {
    Column(modifier.background(MaterialTheme.colorScheme.surfaceContainerLow).padding(12.dp)) {
        // The page controls appear only for documents with more than one page.
        if (preview != null && preview.pageCount > 1) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled on the first page, so onPage never gets -1 from here.
                IconButton(onClick = { onPage(preview.page - 1) }, enabled = preview.page > 0) {
                    Icon(Icons.Outlined.ChevronLeft, contentDescription = null)
                }
                // Shows 1-based numbers: page 0 of 3 reads as 1 of 3.
                Text(
                    stringResource(R.string.page_n_of, preview.page + 1, preview.pageCount),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Example: with 3 pages, indices run 0 to 2, and the button is disabled at 2.
                IconButton(onClick = { onPage(preview.page + 1) }, enabled = preview.page < preview.pageCount - 1) {
                    Icon(Icons.Outlined.ChevronRight, contentDescription = null)
                }
            }
        }
        // An error shows above the last rendered page, which stays visible.
        if (error != null) {
            NoticeBox(stringResource(R.string.tpl_preview_error, error), color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }
        // weight(1f) gives the page the rest of the column's height, and it scrolls vertically
        // within it.
        Box(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The placeholder's ratio is 210/297, the width over the height of the page.
            if (preview == null) {
                // A4 page shape while the first page renders.
                Box(Modifier.fillMaxWidth().aspectRatio(0.7070707f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                val bitmap = preview.bitmap
                // Wrapped once for each bitmap, not on every recomposition.
                val image = remember(bitmap) { bitmap.asImageBitmap() }
                // The ratio comes from the bitmap itself, and the width is capped at 900dp on wide
                // screens.
                Image(
                    image,
                    stringResource(R.string.tpl_tab_preview),
                    Modifier
                        .widthIn(max = 900.dp)
                        .fillMaxWidth()
                        .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                        .clip(RoundedCornerShape(4.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))
                        .background(Color.White),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

/**
 * Wraps the customer list in an alert dialog whose only button closes it.
 */
@Composable
private fun CustomersDialog(
    customers: List<Party>,
    onPick: (Party) -> Unit,
    onRemove: (Party) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = customersDialogCloseButton(onDismiss),
        title = { Text(stringResource(R.string.tpl_pick_customer)) },
        text = { CustomersDialogContent(customers, onPick, onRemove) },
    )
}

/**
 * Edits the prefix and next counter of each numbered kind, or shows a notice when company data is
 * present.
 */
@Composable
private fun NumbersDialog(
    companyManaged: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Every row reads its sequence from this shared store.
    val numbers = TemplateStore.numbers
    // With company data the numbers are not assigned here, so there is nothing to edit.
    if (companyManaged) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { NumbersDialogCloseButton(onDismiss) },
            title = { Text(stringResource(R.string.tpl_numbers_title)) },
            text = { Text(stringResource(R.string.tpl_numbers_company)) },
        )
        // Returns early so the editable rows are never built in the company case.
        return
    }
    // The current year is read on each composition and passed to the content.
    val year = LocalDate.now().year
    val rows =
        remember {
            // Built once while the dialog stays open, so rows keep their edits across
            // recompositions.
            TemplateKind.numberedKinds.map { kind ->
                val sequence = numbers.sequence(kind)
                // The counter is edited as text and parsed when applied.
                NumberRow(kind, sequence.prefix, sequence.nextCounter().toString())
            }
        }
    // Collects the messages of every refused row; Apply keeps the dialog open while there are any.
    val rowError = remember { mutableStateOf<String?>(null) }
    // The apply button gets the rows, the store and the error holder, and closes the dialog only
    // through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { NumbersDialogApplyButton(rows, context, numbers, onDismiss, rowError) },
        dismissButton = { NumbersDialogDismissButton(onDismiss) },
        title = { Text(stringResource(R.string.tpl_numbers_title)) },
        text = { NumbersDialogContent(rows, year, rowError) },
    )
}

/** User-facing text for a validation problem; item problems name their 1-based line. */
fun problemText(
    context: Context,
    p: Problem,
): String {
    val line = p.line + 1
    // No else branch, so a new Problem.Code will not compile until it has a message.
    return when (p.code) {
        Problem.Code.SENDER_NAME -> context.getString(R.string.tpl_p_sender_name)
        Problem.Code.SENDER_ADDRESS -> context.getString(R.string.tpl_p_sender_address)
        Problem.Code.SENDER_TAX_ID -> context.getString(R.string.tpl_p_sender_tax_id)
        Problem.Code.SENDER_COUNTRY -> context.getString(R.string.tpl_p_sender_country)
        Problem.Code.RECIPIENT_NAME -> context.getString(R.string.tpl_p_recipient_name)
        Problem.Code.RECIPIENT_ADDRESS -> context.getString(R.string.tpl_p_recipient_address)
        Problem.Code.RECIPIENT_COUNTRY -> context.getString(R.string.tpl_p_recipient_country)
        Problem.Code.BUYER_VAT_ID -> context.getString(R.string.tpl_p_buyer_vat_id)
        Problem.Code.SERVICE_DATE -> context.getString(R.string.tpl_p_service_date)
        Problem.Code.SERVICE_PERIOD -> context.getString(R.string.tpl_p_service_period)
        Problem.Code.NO_ITEMS -> context.getString(R.string.tpl_p_no_items)
        // Only item problems use the line number in their text.
        Problem.Code.ITEM_DESCRIPTION -> context.getString(R.string.tpl_p_item_description, line)
        Problem.Code.ITEM_QUANTITY -> context.getString(R.string.tpl_p_item_quantity, line)
        Problem.Code.ITEM_PRICE -> context.getString(R.string.tpl_p_item_price, line)
        Problem.Code.EXEMPTION_NOTE -> context.getString(R.string.tpl_p_exemption_note)
        Problem.Code.IBAN_INVALID -> context.getString(R.string.tpl_p_iban_invalid)
        Problem.Code.PAYMENT_DAYS -> context.getString(R.string.tpl_p_payment_days)
        Problem.Code.SKONTO -> context.getString(R.string.tpl_p_skonto)
        Problem.Code.NEGATIVE_TOTAL -> context.getString(R.string.tpl_p_negative_total)
        Problem.Code.RECEIPT_AMOUNT -> context.getString(R.string.tpl_p_receipt_amount)
        Problem.Code.RECEIPT_PURPOSE -> context.getString(R.string.tpl_p_receipt_purpose)
        Problem.Code.LETTER_CONTENT -> context.getString(R.string.tpl_p_letter_content)
    }
}

/** Prefs key: use the document's own sender block instead of the company data. */
internal const val PREF_OVERRIDE = "tpl.overrideSender"

/** Order of the cards in the template list. */
private val listOrder =
    listOf(
        TemplateKind.INVOICE,
        TemplateKind.OFFER,
        TemplateKind.DELIVERY,
        TemplateKind.ORDER,
        TemplateKind.LETTER,
        TemplateKind.RECEIPT,
    )
