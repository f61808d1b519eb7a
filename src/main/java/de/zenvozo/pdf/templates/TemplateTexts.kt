/*
 * Builds texts in a requested document language by resolving string resources through a copied
 * configuration with a swapped locale. `labels` reads every renderer label once into a `PdfLabels`
 * bundle. `ciiTexts` then builds the payment term and notes from that bundle without needing a
 * `Context`. `defaults` uses the same localized lookup to seed a new `DocData` for each
 * `TemplateKind`. The object holds no mutable state, so calls can come in any order.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import android.content.res.Configuration
import de.zenvozo.pdf.R

/**
 * Localized default texts, PDF labels and the supported document languages.
 *
 * Default texts and labels are resolved in the chosen document language,
 * not in the app's runtime locale.
 */
object TemplateTexts {

    /**
     * These codes are the accepted document languages; `appLanguage` returns one of them and falls
     * back to the first, "de".
     */
    val languages: List<String> = listOf("de", "en", "sq")

    /** String resource for each unit's label. */
    private val unitIds: Map<String, Int> = mapOf(
        "C62" to R.string.tpl_unit_c62,
        "HUR" to R.string.tpl_unit_hur,
        "DAY" to R.string.tpl_unit_day,
        "MON" to R.string.tpl_unit_mon,
        "LS" to R.string.tpl_unit_ls,
        "KGM" to R.string.tpl_unit_kgm,
        "TNE" to R.string.tpl_unit_tne,
        "MTR" to R.string.tpl_unit_mtr,
        "MTK" to R.string.tpl_unit_mtk,
        "MTQ" to R.string.tpl_unit_mtq,
        "LTR" to R.string.tpl_unit_ltr,
        "KMT" to R.string.tpl_unit_kmt,
        "SET" to R.string.tpl_unit_set,
        "PR" to R.string.tpl_unit_pr,
    )

    /** A [Context] whose resources resolve to [lang]. */
    fun localized(context: Context, lang: String): Context {
        // The configuration is copied before the locale is set, so the caller's context and its
        // resources keep their own locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(DocFormat.locale(lang))
        // The returned context differs from `context` only in locale, so string lookups through it
        // follow `lang`.
        return context.createConfigurationContext(config)
    }

    fun appLanguage(context: Context): String {
        // Only the language part of the first preferred locale counts, so an app running in
        // "en-GB" yields "en". A language outside `languages`, such as "fr", or a missing locale
        // gives "de".
        val lang = context.resources.configuration.locales[0]?.language.orEmpty()
        return if (lang in languages) lang else "de"
    }

    /**
     * The label follows whatever locale `context` has, so callers wanting the document language
     * must pass a `localized` context. An unmapped code such as "XYZ" comes back unchanged.
     */
    fun unitLabel(context: Context, code: String): String =
        unitIds[code]?.let { context.getString(it) } ?: code

    // ---- bundle for the renderer -------------------------------------------

    @Suppress("LongMethod")
    fun labels(context: Context, lang: String): PdfLabels {
        // One localized context serves every lookup below, so all labels share the same language.
        val c = localized(context, lang)
        fun s(id: Int) = c.getString(id)
        // `units` is keyed by the same codes as `unitIds`, with each value resolved in `lang`
        // rather than the app locale.
        return PdfLabels(
            lang = lang,
            titleInvoice = s(R.string.tpl_pdf_title_invoice),
            titleOffer = s(R.string.tpl_pdf_title_offer),
            titleDelivery = s(R.string.tpl_pdf_title_delivery),
            titleOrder = s(R.string.tpl_pdf_title_order),
            titleReceipt = s(R.string.tpl_pdf_title_receipt),
            numberInvoice = s(R.string.tpl_pdf_no_invoice),
            numberOffer = s(R.string.tpl_pdf_no_offer),
            numberDelivery = s(R.string.tpl_pdf_no_delivery),
            numberOrder = s(R.string.tpl_pdf_no_order),
            numberReceipt = s(R.string.tpl_pdf_no_receipt),
            numberPending = s(R.string.tpl_pdf_no_pending),
            date = s(R.string.tpl_pdf_date),
            serviceDate = s(R.string.tpl_pdf_service_date),
            servicePeriod = s(R.string.tpl_pdf_service_period),
            deliveryDate = s(R.string.tpl_pdf_delivery_date),
            customerNo = s(R.string.tpl_pdf_customer_no),
            yourRef = s(R.string.tpl_pdf_your_ref),
            yourRefDate = s(R.string.tpl_pdf_your_ref_date),
            ourRef = s(R.string.tpl_pdf_our_ref),
            contact = s(R.string.tpl_pdf_contact),
            phone = s(R.string.tpl_pdf_phone),
            email = s(R.string.tpl_pdf_email),
            buyerVatId = s(R.string.tpl_pdf_buyer_vat_id),
            buyerReference = s(R.string.tpl_pdf_buyer_reference),
            validUntil = s(R.string.tpl_pdf_valid_until),
            colPos = s(R.string.tpl_pdf_col_pos),
            colDescription = s(R.string.tpl_pdf_col_description),
            colQty = s(R.string.tpl_pdf_col_qty),
            colUnit = s(R.string.tpl_pdf_col_unit),
            colUnitPrice = s(R.string.tpl_pdf_col_unit_price),
            colVat = s(R.string.tpl_pdf_col_vat),
            colTotal = s(R.string.tpl_pdf_col_total),
            netAtRate = s(R.string.tpl_pdf_net_at_rate),
            vatAtRate = s(R.string.tpl_pdf_vat_at_rate),
            netTotal = s(R.string.tpl_pdf_net_total),
            vatTotal = s(R.string.tpl_pdf_vat_total),
            grossTotal = s(R.string.tpl_pdf_gross_total),
            total = s(R.string.tpl_pdf_total),
            dueBy = s(R.string.tpl_pdf_due_by),
            dueNow = s(R.string.tpl_pdf_due_now),
            skonto = s(R.string.tpl_pdf_skonto),
            bank = s(R.string.tpl_pdf_bank),
            vatIdLabel = s(R.string.tpl_pdf_vat_id),
            taxNoLabel = s(R.string.tpl_pdf_tax_no),
            smallBusinessNote = s(R.string.tpl_pdf_small_business_note),
            smallBusinessReason = s(R.string.tpl_pdf_small_business_reason),
            reverseChargeNote = s(R.string.tpl_pdf_reverse_charge_note),
            offerValidity = s(R.string.tpl_pdf_offer_validity),
            deliveryReceived = s(R.string.tpl_pdf_delivery_received),
            signatureLine = s(R.string.tpl_pdf_signature_line),
            receiptAmount = s(R.string.tpl_pdf_receipt_amount),
            receiptFrom = s(R.string.tpl_pdf_receipt_from),
            receiptPurpose = s(R.string.tpl_pdf_receipt_purpose),
            receiptIncludesVat = s(R.string.tpl_pdf_receipt_includes_vat),
            receiptPlaceDate = s(R.string.tpl_pdf_receipt_place_date),
            receiptSignature = s(R.string.tpl_pdf_receipt_signature),
            page = s(R.string.tpl_pdf_page),
            units = unitIds.mapValues { (_, id) -> s(id) },
        )
    }

    /** Localized notes and payment term for [CiiTexts]. */
    fun ciiTexts(labels: PdfLabels, doc: DocData): CiiTexts {
        // A null, zero or negative day count selects the "due now" wording. Only a positive count
        // shows a due date.
        val days = doc.paymentDaysInt()
        val term = if (days != null && days > 0) {
            // `dueBy` and the due date, rendered by `DocFormat.date` in the bundle's language, go
            // to `labels.f`, so the term matches the labels' language.
            labels.f(labels.dueBy, DocFormat.date(doc.dueDate(), labels.lang))
        } else {
            labels.dueNow
        }
        // The reverse-charge reason reuses the printed reverse-charge note, so the PDF and these
        // texts carry the same wording.
        return CiiTexts(
            smallBusinessReason = labels.smallBusinessReason,
            smallBusinessNote = labels.smallBusinessNote,
            reverseChargeReason = labels.reverseChargeNote,
            paymentTerms = term,
        )
    }

    // ---- built-in defaults (localized) --------------------------------------

    fun defaults(context: Context, kind: TemplateKind, lang: String): DocData {
        val c = localized(context, lang)
        fun s(id: Int) = c.getString(id)
        // Each branch copies this base and overrides only the fields it names; everything else
        // keeps the `DocData` defaults.
        val base = DocData(kind = kind, language = lang)
        return when (kind) {
            // Invoices keep the base number and take the document date as the service date.
            TemplateKind.INVOICE -> base.copy(
                intro = s(R.string.tpl_default_intro_invoice),
                closing = s(R.string.tpl_default_closing_invoice),
                serviceDate = base.date,
            )
            // Offers are valid for 30 days after the document date. Like every kind except
            // invoice, their number starts empty.
            TemplateKind.OFFER -> base.copy(
                intro = s(R.string.tpl_default_intro_offer),
                closing = s(R.string.tpl_default_closing_offer),
                number = "",
                validUntil = base.date.plusDays(30),
            )
            // A delivery note sets no closing text, so the base value stays.
            TemplateKind.DELIVERY -> base.copy(
                intro = s(R.string.tpl_default_intro_delivery),
                serviceDate = base.date,
                number = "",
            )
            TemplateKind.ORDER -> base.copy(
                intro = s(R.string.tpl_default_intro_order),
                closing = s(R.string.tpl_default_closing_order),
                number = "",
            )
            // Letters and receipts start with no line items.
            TemplateKind.LETTER -> base.copy(
                salutation = s(R.string.tpl_default_salutation),
                closing = s(R.string.tpl_default_closing_letter),
                items = emptyList(),
                number = "",
            )
            TemplateKind.RECEIPT -> base.copy(
                items = emptyList(),
                number = "",
            )
        }
    }
}
