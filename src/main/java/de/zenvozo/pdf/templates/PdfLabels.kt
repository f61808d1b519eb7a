/*
 * Holds every printed string of one document in one language and picks the right one by template
 * kind. Titles and number labels come from exhaustive `when` mappings over `TemplateKind`, so
 * adding a kind forces both mappings to be updated. Unit codes are translated through `units`, and
 * `f` formats patterns with the locale derived from `lang`.
 */
package de.zenvozo.pdf.templates

/** All human-facing strings of a document, in one language. */
data class PdfLabels(
    val lang: String,
    // titles
    val titleInvoice: String, val titleOffer: String, val titleDelivery: String,
    val titleOrder: String, val titleReceipt: String,
    // meta labels
    val numberInvoice: String, val numberOffer: String, val numberDelivery: String,
    val numberOrder: String, val numberReceipt: String, val numberPending: String,
    val date: String, val serviceDate: String, val servicePeriod: String,
    val deliveryDate: String, val customerNo: String, val yourRef: String,
    val yourRefDate: String, val ourRef: String, val contact: String,
    val phone: String, val email: String, val buyerVatId: String,
    val buyerReference: String, val validUntil: String,
    // table
    val colPos: String, val colDescription: String, val colQty: String,
    val colUnit: String, val colUnitPrice: String, val colVat: String,
    val colTotal: String,
    // totals
    val netAtRate: String, val vatAtRate: String, val netTotal: String,
    val vatTotal: String, val grossTotal: String, val total: String,
    // blocks
    val dueBy: String, val dueNow: String, val skonto: String, val bank: String,
    val vatIdLabel: String, val taxNoLabel: String,
    val smallBusinessNote: String, val smallBusinessReason: String,
    val reverseChargeNote: String, val offerValidity: String,
    val deliveryReceived: String, val signatureLine: String,
    // receipt
    val receiptAmount: String, val receiptFrom: String, val receiptPurpose: String,
    val receiptIncludesVat: String, val receiptPlaceDate: String, val receiptSignature: String,
    // misc
    val page: String,
    val units: Map<String, String>,
) {
    // Maps each kind to its heading; the `when` has no else branch, so the compiler rejects a new
    // kind until it is handled here.
    fun title(kind: TemplateKind): String = when (kind) {
        TemplateKind.INVOICE -> titleInvoice
        TemplateKind.OFFER -> titleOffer
        TemplateKind.DELIVERY -> titleDelivery
        TemplateKind.ORDER -> titleOrder
        TemplateKind.RECEIPT -> titleReceipt
        // Letters carry no document title, so an empty string is returned for them.
        TemplateKind.LETTER -> ""
    }

    fun numberLabel(kind: TemplateKind): String = when (kind) {
        TemplateKind.INVOICE -> numberInvoice
        TemplateKind.OFFER -> numberOffer
        TemplateKind.DELIVERY -> numberDelivery
        TemplateKind.ORDER -> numberOrder
        TemplateKind.RECEIPT -> numberReceipt
        // Letters have no document number of their own, so their number field is labelled with the
        // "our reference" text.
        TemplateKind.LETTER -> ourRef
    }

    // Codes missing from `units` print as the raw code, so `unit("xyz")` gives "xyz" when there is
    // no entry for it.
    fun unit(code: String): String = units[code] ?: code

    // Uses the locale from `DocFormat.locale(lang)` instead of the JVM default, so
    // locale-dependent output such as `%.2f` follows the document language. `args` is spread so
    // the values reach `String.format` as separate arguments.
    fun f(pattern: String, vararg args: Any?): String =
        String.format(DocFormat.locale(lang), pattern, *args)
}
