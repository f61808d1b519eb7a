package de.zenvozo.pdf.templates

import java.time.LocalDate

/**
 * The full content of one document: parties, numbers/dates, the line items, the VAT regime and
 * the free-text blocks.
 */
data class DocData(
    val kind: TemplateKind,
    val language: String = "de",

    val sender: Sender = Sender(),
    val recipient: Party = Party(),

    val number: String = "",
    val date: LocalDate = LocalDate.now(),
    // Leistungsdatum (single supply date) and the end of a Leistungszeitraum (period)
    val serviceDate: LocalDate? = null,
    val serviceEnd: LocalDate? = null,
    val customerNo: String = "",
    val yourRef: String = "",
    val yourRefDate: LocalDate? = null,
    val ourRef: String = "",
    val buyerReference: String = "",

    val subject: String = "",
    val intro: String = "",
    val closing: String = "",
    val notes: String = "",

    val items: List<ItemInput> = listOf(ItemInput()),

    // VAT regime + regime-specific text
    val vatMode: VatMode = VatMode.STANDARD,
    val exemptionNote: String = "",       // Befreiungsgrund

    // Payment-term inputs are kept as Strings; paymentDaysInt()/skontoDaysInt() parse them.
    val paymentDays: String = "14",
    val skontoPercent: String = "",
    val skontoDays: String = "",
    val validUntil: LocalDate? = null,

    // delivery note
    val showPrices: Boolean = false,

    // receipt
    val amount: String = "",
    val receiptRate: Int = 19,            // VAT rate of the receipt
    val purpose: String = "",
    val place: String = "",

    // letter
    val salutation: String = "",
    val body: String = "",
    val signer: String = "",
    val signerTitle: String = "",
) {
    /** Effective pricing: delivery notes are price-less unless [showPrices] is set. */
    val pricesShown: Boolean get() = kind != TemplateKind.DELIVERY || showPrices

    /** Validated Zahlungsziel in days, or null when the input is not a usable day count. */
    fun paymentDaysInt(): Int? = paymentDays.trim().toIntOrNull()?.takeIf { it in 0..3650 }

    /** Validated Skontofrist in days, or null when not a usable day count. */
    fun skontoDaysInt(): Int? = skontoDays.trim().toIntOrNull()?.takeIf { it in 0..3650 }

    /** Due date: invoice date plus the payment days (the invoice date itself when they are invalid). */
    fun dueDate(): LocalDate = date.plusDays((paymentDaysInt() ?: 0).toLong())

    /** The Skonto deadline, null when no valid Skonto days are given. */
    fun skontoDate(): LocalDate? = skontoDaysInt()?.let { date.plusDays(it.toLong()) }
}
