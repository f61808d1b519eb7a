/*
 * Renders an invoice as a Cross Industry Invoice XML string by appending elements to a single
 * StringBuilder in a fixed order. build takes the document, its computed totals (by default from
 * InvoiceCalc.calc) and configurable texts. It writes the context, header and notes, then the line
 * items, parties, delivery, settlement and summation, in that order. Nesting and indentation are
 * tracked by the private XmlWriter, whose open and close calls must stay balanced. Text values are
 * escaped as they are written, while attribute strings are passed in already formatted.
 */
package de.zenvozo.pdf.templates

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * XRechnung / ZUGFeRD (EN 16931) – reines Kotlin-Rendering einer CII-XML-Datei
 * zur Rechnung. Skonto wird nur als Hinweistext in der Zahlungsbedingung
 * geführt (mit dem Marker #SKONTO#TAGE=…#PROZENT=…#).
 */
object CiiXml {

    /** BT-24 – EN 16931. */
    const val GUIDELINE_EN16931 = "urn:cen.eu:en16931:2017"

    /** Formatierer für CII-Daten (format 102). */
    private val dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * Items from Validation.usedItems are matched to totals.lines by position, so both lists must
     * be in the same order. An item with no calculation at its index is left out of the XML. The
     * result is the whole document, including the XML declaration.
     */
    fun build(doc: DocData, totals: Totals = InvoiceCalc.calc(doc), texts: CiiTexts = CiiTexts()): String {
        val sender = doc.sender
        val recipient = doc.recipient
        val lines = Validation.usedItems(doc)
        // The declaration is appended straight to the buffer, so it gets no indentation and does
        // not count toward the writer's depth.
        val b = XmlWriter()
        b.sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        // The root declares the rsm, qdt, ram, xs and udt prefixes in one raw attribute string,
        // which must begin with a space because open appends it directly after the tag name.
        b.open(
            "rsm:CrossIndustryInvoice",
            " xmlns:rsm=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100\"" +
                " xmlns:qdt=\"urn:un:unece:uncefact:data:standard:QualifiedDataType:100\"" +
                " xmlns:ram=\"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100\"" +
                " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" +
                " xmlns:udt=\"urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100\""
        )

        b.open("rsm:ExchangedDocumentContext")
        b.open("ram:GuidelineSpecifiedDocumentContextParameter")
        b.leaf("ram:ID", GUIDELINE_EN16931)
        b.close("ram:GuidelineSpecifiedDocumentContextParameter")
        b.close("rsm:ExchangedDocumentContext")

        b.open("rsm:ExchangedDocument")
        // The invoice number is written here even when blank, whereas PaymentReference further
        // down is only written when it is not blank.
        b.leaf("ram:ID", doc.number)
        b.leaf("ram:TypeCode", "380") // 380 = Rechnung (UNTDID 1001)
        b.dateTime("ram:IssueDateTime", doc.date)
        // Rechnungsvermerke als IncludedNote (BT-22).
        val notes = buildList {
            // Each of the first three checks tests a different vatMode, so at most one VAT note is
            // added. It always comes before the free-text notes. In STANDARD mode, the exemption
            // note only counts when it is not blank.
            if (doc.vatMode == VatMode.SMALL_BUSINESS) add(texts.smallBusinessNote)
            if (doc.vatMode == VatMode.REVERSE_CHARGE) add(texts.reverseChargeReason)
            if (doc.vatMode == VatMode.STANDARD && doc.exemptionNote.isNotBlank()) add(doc.exemptionNote.trim())
            if (doc.notes.isNotBlank()) add(doc.notes.trim())
        }
        // Each note gets its own IncludedNote element; an empty list writes none.
        for (note in notes) {
            b.open("ram:IncludedNote")
            b.leaf("ram:Content", note)
            b.close("ram:IncludedNote")
        }
        b.close("rsm:ExchangedDocument")

        b.open("rsm:SupplyChainTradeTransaction")

        // ---- Positionen (BG-25) -------------------------------------------
        lines.forEachIndexed { index, item ->
            val calc = totals.lines.getOrNull(index) ?: return@forEachIndexed
            // A quantity that cannot be parsed counts as 1, and a price that cannot be parsed
            // counts as 0.
            val qty = Money.parse(item.qty) ?: BigDecimal.ONE
            var price = Money.parse(item.price) ?: BigDecimal.ZERO
            var netQty = qty
            // A negative price has its sign moved onto the quantity, so the written price is never
            // negative. For example, a price of -10 with quantity 2 is written as price 10 and
            // quantity -2. The line total still comes from calc.net.
            if (price.signum() < 0) { price = price.negate(); netQty = netQty.negate() } // BR-27
            b.open("ram:IncludedSupplyChainTradeLineItem")
            b.open("ram:AssociatedDocumentLineDocument")
            // LineID is the 1-based position in the used items, so the third item gets "3".
            b.leaf("ram:LineID", (index + 1).toString())
            b.close("ram:AssociatedDocumentLineDocument")
            b.open("ram:SpecifiedTradeProduct")
            val desc = item.description.trim()
            // The first line of the trimmed description becomes the name, or "-" if it is blank.
            // The remaining lines, trimmed as one block, become the Description only if something
            // is left. For example, "Beratung\nJanuar\n" gives the name "Beratung" and the
            // description "Januar".
            val name = desc.lineSequence().first().ifBlank { "-" }
            b.leaf("ram:Name", name)
            val more = desc.lines().drop(1).joinToString("\n").trim()
            if (more.isNotEmpty()) b.leaf("ram:Description", more)
            b.close("ram:SpecifiedTradeProduct")
            b.open("ram:SpecifiedLineTradeAgreement")
            b.open("ram:NetPriceProductTradePrice")
            b.leaf("ram:ChargeAmount", price(price))
            b.close("ram:NetPriceProductTradePrice")
            b.close("ram:SpecifiedLineTradeAgreement")
            b.open("ram:SpecifiedLineTradeDelivery")
            // leaf escapes only the value, so the unit attribute is escaped here by hand. A blank
            // unit falls back to C62.
            b.leaf("ram:BilledQuantity", qty(netQty), " unitCode=\"${escape(item.unit.ifBlank { "C62" })}\"")
            b.close("ram:SpecifiedLineTradeDelivery")
            b.open("ram:SpecifiedLineTradeSettlement")
            b.open("ram:ApplicableTradeTax")
            b.leaf("ram:TypeCode", "VAT")
            // The category comes from the calculated line alone; the doc parameter plays no part.
            b.leaf("ram:CategoryCode", category(doc, calc).code)
            b.leaf("ram:RateApplicablePercent", rate(calc.rate))
            b.close("ram:ApplicableTradeTax")
            b.open("ram:SpecifiedTradeSettlementLineMonetarySummation")
            // The line total is taken from the calculation rather than recomputed from price times
            // quantity.
            b.leaf("ram:LineTotalAmount", amt(calc.net))
            b.close("ram:SpecifiedTradeSettlementLineMonetarySummation")
            b.close("ram:SpecifiedLineTradeSettlement")
            b.close("ram:IncludedSupplyChainTradeLineItem")
        }

        // ---- Transaktionskette --------------------------------------------
        b.open("ram:ApplicableHeaderTradeAgreement")
        // BuyerReference has to come before the seller party, so it is written first in the
        // agreement block.
        if (doc.buyerReference.isNotBlank()) b.leaf("ram:BuyerReference", doc.buyerReference.trim())
        b.open("ram:SellerTradeParty")
        b.leaf("ram:Name", sender.name.trim())
        // The contact block is only opened when a contact name, phone or email exists, and each
        // child inside it is optional.
        if (sender.contactName.isNotBlank() || sender.phone.isNotBlank() || sender.email.isNotBlank()) {
            b.open("ram:DefinedTradeContact")
            if (sender.contactName.isNotBlank()) b.leaf("ram:PersonName", sender.contactName.trim())
            if (sender.phone.isNotBlank()) {
                b.open("ram:TelephoneUniversalCommunication")
                b.leaf("ram:CompleteNumber", sender.phone.trim())
                b.close("ram:TelephoneUniversalCommunication")
            }
            if (sender.email.isNotBlank()) {
                b.open("ram:EmailURIUniversalCommunication")
                b.leaf("ram:URIID", sender.email.trim())
                b.close("ram:EmailURIUniversalCommunication")
            }
            b.close("ram:DefinedTradeContact")
        }
        address(b, sender.zip, sender.street, sender.addition, sender.city, sender.countryCode)
        // The seller's email appears twice: once inside the contact above and once here as an
        // electronic address with scheme EM.
        if (sender.email.isNotBlank()) {
            b.open("ram:URIUniversalCommunication")
            b.leaf("ram:URIID", sender.email.trim(), " schemeID=\"EM\"")
            b.close("ram:URIUniversalCommunication")
        }
        if (sender.taxNo.isNotBlank()) {
            b.open("ram:SpecifiedTaxRegistration")
            // FC marks the tax number and VA marks the VAT ID. When both are present, each gets
            // its own SpecifiedTaxRegistration.
            b.leaf("ram:ID", sender.taxNo.trim(), " schemeID=\"FC\"")
            b.close("ram:SpecifiedTaxRegistration")
        }
        if (sender.vatId.isNotBlank()) {
            b.open("ram:SpecifiedTaxRegistration")
            // Spaces are removed from the VAT ID, so "DE 123 456 789" becomes "DE123456789".
            b.leaf("ram:ID", sender.vatId.replace(" ", "").trim(), " schemeID=\"VA\"")
            b.close("ram:SpecifiedTaxRegistration")
        }
        b.close("ram:SellerTradeParty")
        b.open("ram:BuyerTradeParty")
        b.leaf("ram:Name", recipient.name.trim())
        address(b, recipient.zip, recipient.street, recipient.addition, recipient.city, recipient.countryCode)
        if (recipient.email.isNotBlank()) {
            b.open("ram:URIUniversalCommunication")
            b.leaf("ram:URIID", recipient.email.trim(), " schemeID=\"EM\"")
            b.close("ram:URIUniversalCommunication")
        }
        if (recipient.vatId.isNotBlank()) { // BT-48
            b.open("ram:SpecifiedTaxRegistration")
            b.leaf("ram:ID", recipient.vatId.replace(" ", "").trim(), " schemeID=\"VA\"")
            b.close("ram:SpecifiedTaxRegistration")
        }
        b.close("ram:BuyerTradeParty")
        if (doc.yourRef.isNotBlank()) {
            b.open("ram:BuyerOrderReferencedDocument") // BT-13
            b.leaf("ram:IssuerAssignedID", doc.yourRef.trim())
            b.close("ram:BuyerOrderReferencedDocument")
        }
        b.close("ram:ApplicableHeaderTradeAgreement")

        val serviceStart = doc.serviceDate
        val serviceEnd = doc.serviceEnd
        // A single date, or a start and end on the same day, becomes the actual delivery date. A
        // real range is written later as BillingSpecifiedPeriod. Having no start date also leads
        // to the empty delivery element.
        val serviceRange = serviceStart != null && serviceEnd != null && serviceEnd != serviceStart
        if (serviceStart != null && !serviceRange) {
            b.open("ram:ApplicableHeaderTradeDelivery") // BG-13 / BT-72
            b.open("ram:ActualDeliverySupplyChainEvent")
            b.dateTime("ram:OccurrenceDateTime", serviceStart)
            b.close("ram:ActualDeliverySupplyChainEvent")
            b.close("ram:ApplicableHeaderTradeDelivery")
        } else {
            // The delivery element is written empty rather than left out, so it still appears
            // between the agreement and settlement blocks.
            b.empty("ram:ApplicableHeaderTradeDelivery")
        }

        // ---- Settlement ---------------------------------------------------
        b.open("ram:ApplicableHeaderTradeSettlement")
        // The invoice number doubles as the payment reference.
        if (doc.number.isNotBlank()) b.leaf("ram:PaymentReference", doc.number) // BT-83
        b.leaf("ram:InvoiceCurrencyCode", "EUR") // BT-5
        b.open("ram:SpecifiedTradeSettlementPaymentMeans")
        // If the normalized IBAN is empty, payment means code 1 is written and both the account
        // and the BIC are omitted.
        val iban = Iban.normalize(sender.iban)
        if (iban.isNotEmpty()) {
            b.leaf("ram:TypeCode", "58") // 58 = SEPA-Überweisung
            b.open("ram:PayeePartyCreditorFinancialAccount")
            b.leaf("ram:IBANID", iban)
            b.close("ram:PayeePartyCreditorFinancialAccount")
            if (sender.bic.isNotBlank()) {
                b.open("ram:PayeeSpecifiedCreditorFinancialInstitution")
                // The BIC has its spaces removed and is uppercased, and it is only written when an
                // IBAN is present.
                b.leaf("ram:BICID", sender.bic.replace(" ", "").trim().uppercase())
                b.close("ram:PayeeSpecifiedCreditorFinancialInstitution")
            }
        } else {
            b.leaf("ram:TypeCode", "1") // 1 = sonstige (nicht vorgegeben)
        }
        b.close("ram:SpecifiedTradeSettlementPaymentMeans")
        // One ApplicableTradeTax is written per tax group. The child order is amount, type,
        // optional reason, basis, category, optional reason code, then rate.
        for (tax in totals.groups) {
            b.open("ram:ApplicableTradeTax")
            b.leaf("ram:CalculatedAmount", amt(tax.tax))
            b.leaf("ram:TypeCode", "VAT")
            exemptionReason(tax.category, doc, texts)?.let { b.leaf("ram:ExemptionReason", it) }
            b.leaf("ram:BasisAmount", amt(tax.basis))
            b.leaf("ram:CategoryCode", tax.category.code)
            if (tax.category == TaxCategory.REVERSE_CHARGE) {
                // BR-AE-10: Reverse-Charge braucht den VATEX-Ausnahmegrund-Code.
                b.leaf("ram:ExemptionReasonCode", "VATEX-EU-AE")
            }
            b.leaf("ram:RateApplicablePercent", rate(tax.rate))
            b.close("ram:ApplicableTradeTax")
        }
        // Repeating the null checks lets both dates be used as non-null values inside the block.
        if (serviceStart != null && serviceEnd != null && serviceRange) {
            b.open("ram:BillingSpecifiedPeriod") // BG-14 / BT-73 + BT-74
            b.dateTime("ram:StartDateTime", serviceStart)
            b.dateTime("ram:EndDateTime", serviceEnd)
            b.close("ram:BillingSpecifiedPeriod")
        }
        b.open("ram:SpecifiedTradePaymentTerms")
        // Zahlungshinweis (BT-20): optionaler Freitext; der Skonto-Marker erscheint
        // nur, wenn für die Rechnung ein Skonto berechnet wurde.
        val rawDesc = buildString {
            if (texts.paymentTerms.isNotBlank()) append(texts.paymentTerms.trim())
            // The Skonto marker is added only when totals.skonto is set and both the percent and
            // the days can be read. The percent is rounded to two places, so 2 with 14 days gives
            // "#SKONTO#TAGE=14#PROZENT=2.00#" followed by a newline. When a terms text comes
            // first, the two are separated by a newline.
            val pct = Money.parse(doc.skontoPercent)
            val days = doc.skontoDaysInt()
            if (totals.skonto != null && pct != null && days != null) {
                if (isNotEmpty()) append('\n')
                append("#SKONTO#TAGE=").append(days).append("#PROZENT=")
                    .append(pct.setScale(2, RoundingMode.HALF_UP).toPlainString()).append("#\n")
            }
        }
        // Description is left out when there is neither a terms text nor a marker.
        if (rawDesc.isNotEmpty()) b.leaf("ram:Description", rawDesc) // BT-20
        // The due date is always written, whether or not a Description exists.
        b.dateTime("ram:DueDateDateTime", doc.dueDate())
        b.close("ram:SpecifiedTradePaymentTerms")
        b.open("ram:SpecifiedTradeSettlementHeaderMonetarySummation")
        // Line total and tax basis are both the overall net. Only TaxTotalAmount carries a
        // currencyID attribute.
        b.leaf("ram:LineTotalAmount", amt(totals.net))       // BT-106
        b.leaf("ram:TaxBasisTotalAmount", amt(totals.net))   // BT-109
        b.leaf("ram:TaxTotalAmount", amt(totals.tax), " currencyID=\"EUR\"") // BT-110
        b.leaf("ram:GrandTotalAmount", amt(totals.gross))    // BT-112
        b.leaf("ram:DuePayableAmount", amt(totals.gross))    // BT-115
        b.close("ram:SpecifiedTradeSettlementHeaderMonetarySummation")
        b.close("ram:ApplicableHeaderTradeSettlement")

        b.close("rsm:SupplyChainTradeTransaction")
        b.close("rsm:CrossIndustryInvoice")
        return b.sb.toString()
    }

    /**
     * Postcode, street, addition and city are each optional and trimmed. The country is always
     * written as given, without trimming, even when blank. Each address part is written in a fixed
     * order.
     */
    private fun address(b: XmlWriter, zip: String, street: String, addition: String, city: String, country: String) {
        b.open("ram:PostalTradeAddress")
        if (zip.isNotBlank()) b.leaf("ram:PostcodeCode", zip.trim())
        if (street.isNotBlank()) b.leaf("ram:LineOne", street.trim())
        if (addition.isNotBlank()) b.leaf("ram:LineTwo", addition.trim())
        if (city.isNotBlank()) b.leaf("ram:CityName", city.trim())
        b.leaf("ram:CountryID", country)
        b.close("ram:PostalTradeAddress")
    }

    /** Ausnahmegrund (BT-120) je Steuerkategorie, sonst null. */
    private fun exemptionReason(cat: TaxCategory, doc: DocData, texts: CiiTexts): String? = when (cat) {
        // For exempt groups outside small-business mode, a blank exemption note yields null, so no
        // ExemptionReason element is written.
        TaxCategory.EXEMPT -> if (doc.vatMode == VatMode.SMALL_BUSINESS) {
            texts.smallBusinessReason // § 19 UStG
        } else {
            doc.exemptionNote.trim().takeIf { it.isNotEmpty() } // Freitext (BT-120)
        }
        // Reverse charge always uses the configured reason text, whatever the document holds.
        TaxCategory.REVERSE_CHARGE -> texts.reverseChargeReason // § 13b UStG
        else -> null
    }

    /** Datum im CII-Format 102 (yyyyMMdd). */
    private fun formatDate(date: LocalDate): String = date.format(dateFormat)

    /** Betrag über Money.plain. */
    private fun amt(v: BigDecimal): String = Money.plain(v)

    /** Steuersatz mit 2 Nachkommastellen. */
    private fun rate(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Menge ohne unnötige Nachkommastellen (1, 2,5 …) – nie Exponentialform. */
    private fun qty(v: BigDecimal): String {
        // stripTrailingZeros can leave a negative scale, for example 100 becomes 1E+2 with scale
        // -2. setScale(0) turns that back into "100", while 2.50 becomes "2.5".
        val n = v.stripTrailingZeros()
        return (if (n.scale() < 0) n.setScale(0) else n).toPlainString()
    }

    /** Preis kompakt, mindestens 2 Nachkommastellen. */
    private fun price(v: BigDecimal): String {
        // Prices keep at least two decimals but no trailing zeros beyond that. For example, 12.5
        // gives "12.50", 12.3450 gives "12.345", and 100 gives "100.00".
        val n = v.stripTrailingZeros()
        return (if (n.scale() < 2) n.setScale(2) else n).toPlainString()
    }

    private fun category(doc: DocData, line: CalcLine): TaxCategory = line.category

    /** Einfacher Streaming-XML-Writer mit sauberer Einrückung. */
    private class XmlWriter {
        /**
         * The buffer is exposed so that build can write the declaration into it and read the
         * finished text.
         */
        val sb = StringBuilder()
        private var depth = 0
        private fun indent() { repeat(depth) { sb.append("  ") } }
        /**
         * open increases the depth after writing and close decreases it before writing, so each
         * closing tag lines up with its opening tag. Each level indents by two spaces.
         */
        fun open(tag: String, attrs: String = "") { indent(); sb.append('<').append(tag).append(attrs).append(">\n"); depth++ }
        fun close(tag: String) { depth--; indent(); sb.append("</").append(tag).append(">\n") }
        /**
         * leaf leaves the depth unchanged; it escapes the value but not the attribute string.
         */
        fun leaf(tag: String, value: String, attrs: String = "") {
            indent(); sb.append('<').append(tag).append(attrs).append('>')
                .append(escape(value)).append("</").append(tag).append(">\n")
        }
        /**
         * Writes a self-closing element without changing the depth.
         */
        fun empty(tag: String) { indent(); sb.append('<').append(tag).append("/>\n") }
        /**
         * Wraps the date in a udt:DateTimeString child with format 102, for example the 5th of
         * March of a year is written as that year followed by "0305".
         */
        fun dateTime(tag: String, date: LocalDate) {
            open(tag); leaf("udt:DateTimeString", date.format(dateFormat), " format=\"102\""); close(tag)
        }
    }

    /** XML-Escaping der 5 Pflichtentities sowie von unerlaubten Steuerzeichen. */
    fun escape(s: String): String {
        // Escapes the five markup characters as entities and keeps tab, newline and carriage
        // return. Other characters below 0x20, and U+FFFE and U+FFFF, become a space. The extra 16
        // in the capacity leaves room for entity expansion.
        val out = StringBuilder(s.length + 16)
        for (c in s) when (c) {
            '&' -> out.append("&amp;")
            '<' -> out.append("&lt;")
            '>' -> out.append("&gt;")
            '"' -> out.append("&quot;")
            '\'' -> out.append("&apos;")
            '\n', '\r', '\t' -> out.append(c)
            else -> if (c.code >= 0x20 && c.code != 0xFFFE && c.code != 0xFFFF) out.append(c) else out.append(' ')
        }
        return out.toString()
    }
}
