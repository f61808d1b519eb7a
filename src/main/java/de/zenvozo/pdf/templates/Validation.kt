/*
 * Collects the validation problems in a document's business data and picks a checker from the
 * document kind. Each checker starts a fresh problem list and passes it to shared helpers for
 * sender, recipient, items and payment, which append codes to it. The invoice checker drops some
 * requirements for small-amount invoices and adds checks that apply only to e-invoices. Totals
 * default to InvoiceCalc.calc(doc), so a caller that already has them can pass them in. Blank item
 * lines are ignored throughout via isBlankLine.
 */
package de.zenvozo.pdf.templates

import java.math.BigDecimal

/**
 * Prüft die Geschäftsdaten eines Belegs. Leere Positionszeilen werden dabei nicht
 * berücksichtigt (siehe [isBlankLine]).
 */
object Validation {

    /**
     * Accepts exactly two uppercase ASCII letters, so "DE" passes while "de" and "DEU" fail.
     */
    private val COUNTRY = Regex("^[A-Z]{2}$")

    /**
     * An empty list means the document is valid. Because the when is an expression over an enum,
     * it must cover every TemplateKind, so adding a kind forces a new branch here.
     */
    fun validate(doc: DocData, totals: Totals = InvoiceCalc.calc(doc), eInvoice: Boolean = false): List<Problem> = when (doc.kind) {
        TemplateKind.INVOICE -> invoice(doc, totals, eInvoice)
        TemplateKind.OFFER, TemplateKind.ORDER -> priced(doc)
        TemplateKind.DELIVERY -> delivery(doc)
        TemplateKind.RECEIPT -> receipt(doc)
        TemplateKind.LETTER -> letter(doc)
    }

    /** Kleinbetragsrechnung: nur bei Rechnungen ohne E-Rechnung und ohne Reverse-Charge. */
    fun isSmallAmountInvoice(doc: DocData, totals: Totals, eInvoice: Boolean): Boolean =
        doc.kind == TemplateKind.INVOICE && !eInvoice && totals.isSmallAmount &&
            doc.vatMode != VatMode.REVERSE_CHARGE

    private fun invoice(doc: DocData, totals: Totals, eInvoice: Boolean): List<Problem> {
        val p = mutableListOf<Problem>()
        // When small is true, the tax-ID, recipient and service-date requirements below are
        // skipped, but sender name and address are still checked.
        val small = isSmallAmountInvoice(doc, totals, eInvoice)

        sender(doc, p)
        if (!small) {
            if (doc.sender.vatId.isBlank() && doc.sender.taxNo.isBlank()) p += Problem(Problem.Code.SENDER_TAX_ID)
            recipient(doc, p)
            if (doc.serviceDate == null) p += Problem(Problem.Code.SERVICE_DATE)
        }
        // Runs only when both dates are set. isBefore is strict, so a one-day period with equal
        // start and end passes.
        if (doc.serviceDate != null && doc.serviceEnd != null && doc.serviceEnd!!.isBefore(doc.serviceDate)) {
            p += Problem(Problem.Code.SERVICE_PERIOD)
        }
        items(doc, p, priced = true)

        if (doc.vatMode == VatMode.STANDARD) {
            val used = usedItems(doc)
            // A line with rate 0 needs an exemption note unless the invoice counts as small-amount
            // and is not an e-invoice.
            if (used.any { it.rate == 0 } && doc.exemptionNote.isBlank() &&
                (!small || eInvoice)
            ) {
                p += Problem(Problem.Code.EXEMPTION_NOTE)
            }
        }
        if (doc.vatMode == VatMode.REVERSE_CHARGE && eInvoice && doc.recipient.vatId.isBlank()) {
            p += Problem(Problem.Code.BUYER_VAT_ID)
        }
        if (eInvoice) {
            if (!COUNTRY.matches(doc.sender.countryCode)) p += Problem(Problem.Code.SENDER_COUNTRY)
            if (!COUNTRY.matches(doc.recipient.countryCode)) p += Problem(Problem.Code.RECIPIENT_COUNTRY)
            // Only a negative gross is rejected; a total of exactly zero passes.
            if (totals.gross.signum() < 0) p += Problem(Problem.Code.NEGATIVE_TOTAL)
        }
        payment(doc, p)
        // distinct removes entries that are equal, keeping the first occurrence of each.
        return p.distinct()
    }

    private fun priced(doc: DocData): List<Problem> {
        val p = mutableListOf<Problem>()
        sender(doc, p)
        recipient(doc, p)
        items(doc, p, priced = true)
        return p.distinct()
    }

    private fun delivery(doc: DocData): List<Problem> {
        val p = mutableListOf<Problem>()
        sender(doc, p)
        recipient(doc, p)
        // A delivery note requires item prices only when it prints them.
        items(doc, p, priced = doc.showPrices)
        return p.distinct()
    }

    private fun receipt(doc: DocData): List<Problem> {
        val p = mutableListOf<Problem>()
        sender(doc, p)
        if (!doc.recipient.hasName) p += Problem(Problem.Code.RECIPIENT_NAME)
        val amount = Money.parse(doc.amount)
        // The amount must parse and be strictly positive, so both "0" and unparsable text give
        // RECEIPT_AMOUNT.
        if (amount == null || amount.signum() <= 0) p += Problem(Problem.Code.RECEIPT_AMOUNT)
        if (doc.purpose.isBlank()) p += Problem(Problem.Code.RECEIPT_PURPOSE)
        return p
    }

    private fun letter(doc: DocData): List<Problem> {
        val p = mutableListOf<Problem>()
        sender(doc, p)
        recipient(doc, p)
        // A letter needs only one of subject or body.
        if (doc.subject.isBlank() && doc.body.isBlank()) p += Problem(Problem.Code.LETTER_CONTENT)
        return p
    }

    private fun sender(doc: DocData, p: MutableList<Problem>) {
        if (doc.sender.name.isBlank()) p += Problem(Problem.Code.SENDER_NAME)
        if (!doc.sender.hasAddress) p += Problem(Problem.Code.SENDER_ADDRESS)
    }

    private fun recipient(doc: DocData, p: MutableList<Problem>) {
        if (!doc.recipient.hasName) p += Problem(Problem.Code.RECIPIENT_NAME)
        if (!doc.recipient.hasAddress) p += Problem(Problem.Code.RECIPIENT_ADDRESS)
    }

    /** Pflichtregeln je nicht leerer Zeile; der Index ist die Position in der vollen Liste. */
    private fun items(doc: DocData, p: MutableList<Problem>, priced: Boolean) {
        // Indexes are taken before blank lines are filtered out, so they match the full list. For
        // example, with items [blank, blank, "x"] a problem on "x" reports index 2.
        val used = doc.items.withIndex().filter { (_, it) -> !isBlankLine(it) }
        if (used.isEmpty()) {
            p += Problem(Problem.Code.NO_ITEMS)
            return
        }
        for ((i, it) in used) {
            if (it.description.isBlank()) p += Problem(Problem.Code.ITEM_DESCRIPTION, i)
            val qty = Money.parse(it.qty)
            // Only a missing or zero quantity is reported; a negative quantity passes, since only
            // signum == 0 is tested.
            if (qty == null || qty.signum() == 0) p += Problem(Problem.Code.ITEM_QUANTITY, i)
            if (priced && Money.parse(it.price) == null) p += Problem(Problem.Code.ITEM_PRICE, i)
        }
    }

    private fun payment(doc: DocData, p: MutableList<Problem>) {
        if (doc.sender.iban.isNotBlank() && !Iban.isValid(doc.sender.iban)) {
            p += Problem(Problem.Code.IBAN_INVALID)
        }
        // Non-blank payment days that paymentDaysInt cannot convert are reported.
        if (doc.paymentDays.isNotBlank() && doc.paymentDaysInt() == null) {
            p += Problem(Problem.Code.PAYMENT_DAYS)
        }
        val skontoAny = doc.skontoPercent.isNotBlank() || doc.skontoDays.isNotBlank()
        if (skontoAny) {
            val pct = Money.parse(doc.skontoPercent)
            val days = doc.skontoDaysInt()
            val terms = doc.paymentDaysInt()
            // Example: percent 2, days 10 and terms 30 pass, while days 40 with terms 30 fail, as
            // does percent 100. When terms are blank or unparsable, the skonto days are not
            // compared with them.
            val okShape = pct != null && pct.signum() > 0 && pct < BigDecimal(100) &&
                days != null && (terms == null || days <= terms)
            if (!okShape) p += Problem(Problem.Code.SKONTO)
        }
    }

    /** Leere Positionszeile: keine Beschreibung, kein Preis, Menge leer oder 1. */
    fun isBlankLine(it: ItemInput): Boolean =
        it.description.isBlank() && it.price.isBlank() && (it.qty.isBlank() || it.qty.trim() == "1")

    /** Nur Zeilen, die in den Beleg gelangen würden. */
    fun usedItems(doc: DocData): List<ItemInput> = doc.items.filter { !isBlankLine(it) }
}
