/*
 * Unit tests for the pure document rules: money and VAT totals, receipt splits, due dates, parsing
 * and per-language formats, IBAN checks, number sequences, validation, and the CII XML and XMP
 * text. Each test builds its own inputs and needs no Android or storage. The shared complete
 * invoice from invoice() is internal so TemplatesRouteTest can reuse it through an instance of
 * this class. Expected BigDecimals carry the scale the code must produce, because assertEquals
 * compares scale as well as value.
 */
package de.zenvozo.pdf.templates

import java.math.BigDecimal
import java.time.LocalDate
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the editor and the exports rest on: totals, VAT groups, skonto, formats, IBAN, numbering, validation, CII. */
class TemplatesEngineTest {
    /**
     * Builds from a string so the scale is exact: bd("19.00") and bd("19") are not equal under
     * assertEquals.
     */
    private fun bd(s: String) = BigDecimal(s)

    /**
     * Per line the tax would be 0.0057, rounded to 0.01 three times, giving 0.03. The group holds
     * 0.09 net and gives 0.02. The 7 % line is 2 x 10.00 = 20.00 net and 1.40 tax, so gross is
     * 20.09 + 0.02 + 1.40 = 21.51.
     */
    @Test fun totalsRoundPerVatGroupAndOrderByRate() {
        // Three 0.03 lines at 19 %: tax is rounded once for the group (0.0171 -> 0.02), not per line.
        val t = InvoiceCalc.calc(List(3) { CalcItem(bd("1"), bd("0.03"), 19) } + CalcItem(bd("2"), bd("10.00"), 7), VatMode.STANDARD)
        // Groups come out by descending rate, and each rate has two decimals.
        assertEquals(listOf(bd("19.00"), bd("7.00")), t.groups.map { it.rate })
        assertEquals(bd("0.02"), t.groups[0].tax)
        assertEquals(bd("1.40"), t.groups[1].tax)
        assertEquals(bd("20.09"), t.net)
        assertEquals(bd("21.51"), t.gross)
        // With no skontoPercent, no skonto is computed.
        assertNull(t.skonto)
        // Small business: every line exempt at 0 %, gross = net.
        val sb = InvoiceCalc.calc(listOf(CalcItem(bd("1"), bd("100"), 19)), VatMode.SMALL_BUSINESS)
        assertEquals(TaxCategory.EXEMPT, sb.groups.single().category)
        assertEquals(bd("100.00"), sb.gross)
        // Reverse charge wins over the line's 19 %, and a plain 0 % in standard mode is ZERO
        // rather than EXEMPT.
        assertEquals(TaxCategory.REVERSE_CHARGE, InvoiceCalc.category(VatMode.REVERSE_CHARGE, 19, false))
        assertEquals(TaxCategory.ZERO, InvoiceCalc.category(VatMode.STANDARD, 0, false))
    }

    @Test fun skontoAndReceiptSplit() {
        // Skonto is taken from the gross: 100.00 net plus 19 % is 119.00, 2 % of that is 2.38, and
        // 119.00 - 2.38 = 116.62 is payable.
        val t = InvoiceCalc.calc(listOf(CalcItem(bd("1"), bd("100.00"), 19)), VatMode.STANDARD, skontoPercent = bd("2"))
        assertEquals(bd("2.38"), t.skonto)
        assertEquals(bd("116.62"), t.payableWithSkonto)
        // A gross receipt is split back: 100 / 1.19 = 84.0336, which gives 84.03 net, and the two
        // parts still add up to 100.
        assertEquals(bd("84.03") to bd("15.97"), InvoiceCalc.receiptSplit(bd("100"), 19, VatMode.STANDARD))
        // Both day counts are strings and are added to the document date: 1 March + 14 is 15
        // March, and + 7 is 8 March.
        val doc = DocData(TemplateKind.INVOICE, date = LocalDate.of(2026, 3, 1), paymentDays = "14", skontoDays = "7")
        assertEquals(LocalDate.of(2026, 3, 15), doc.dueDate())
        assertEquals(LocalDate.of(2026, 3, 8), doc.skontoDate())
        // A letter has no items, so it gets the shared empty totals.
        assertEquals(Totals.EMPTY, InvoiceCalc.calc(DocData(TemplateKind.LETTER)))
    }

    @Test fun moneyAndFormatsPerLanguage() {
        // German grouping with a dot, a decimal comma and a trailing euro sign all parse.
        assertEquals(bd("1234.56"), Money.parse("1.234,56 €"))
        // A comma always wins; without one a single dot is decimal and several dots are thousands.
        assertEquals(bd("1.234"), Money.parse("1.234"))
        assertEquals(bd("1234567"), Money.parse("1.234.567"))
        // Exponent notation is refused, like plain text.
        assertNull(Money.parse("1e5"))
        assertNull(Money.parse("abc"))
        assertEquals("1.234,50 €", DocFormat.money(bd("1234.5"), "de"))
        assertEquals("€1,234.50", DocFormat.money(bd("1234.5"), "en"))
        // Albanian uses the same number and currency layout as German.
        assertEquals("1.234,50 €", DocFormat.money(bd("1234.5"), "sq"))
        // The trailing zeros of the rate are dropped before the percent sign.
        assertEquals("19 %", DocFormat.percent(bd("19.00"), "de"))
        assertEquals("01/03/2026", DocFormat.date(LocalDate.of(2026, 3, 1), "en"))
        assertEquals("01.03.2026", DocFormat.date(LocalDate.of(2026, 3, 1), "de"))
        assertEquals(listOf("de", "en", "sq"), TemplateTexts.languages)
        // Fourteen unit codes, none listed twice.
        assertEquals(14, UnitCodes.all.toSet().size)
    }

    @Test fun ibanCheck() {
        // Lowercase letters and spaces are accepted before the mod-97 check.
        assertTrue(Iban.isValid("de89 3704 0044 0532 0130 00"))
        // Only the last digit differs from the valid IBAN, so the checksum fails.
        assertFalse(Iban.isValid("DE89370400440532013001"))
        assertFalse(Iban.isValid("DE8937040044053201300")) // DE must have 22 characters
        // Output is uppercase in groups of four, with the last group shorter.
        assertEquals("DE89 3704 0044 0532 0130 00", Iban.format("DE89370400440532013000"))
    }

    @Test fun numberSequenceAndRegistry() {
        var today = LocalDate.of(2026, 5, 1)
        // The clock lambda reads the var each time, so changing today later moves the sequence
        // into a new year.
        val reg = NumberRegistry(InMemoryNumberStorage()) { today }
        val seq = reg.sequence(TemplateKind.INVOICE)
        // The number is prefix, year and a counter padded to four digits.
        assertEquals("RE-2026-0001", seq.peek())
        assertEquals("RE-2026-0001", seq.peek()) // peeking uses nothing up
        assertEquals("RE-2026-0001", seq.issue())
        assertEquals("RE-2026-0002", seq.issue())
        assertFalse(seq.setNext(1)) // never backwards
        assertTrue(seq.setNext(500))
        assertEquals("RE-2026-0500", seq.peek())
        today = LocalDate.of(2027, 1, 2)
        assertEquals("RE-2027-0001", seq.issue()) // a new year starts again at 1
        // An empty prefix drops the prefix and its dash, and counters wider than four digits are
        // not cut.
        assertEquals("2027-12345", NumberSequence.format("", 2027, 12345))
        // Surrounding spaces and the trailing dashes go, and letters are uppercased.
        assertEquals("AB_1", NumberSequence.cleanPrefix(" ab_1-- "))
        // "re" cleans to RE, which the invoice sequence already uses.
        assertEquals(NumberRegistry.PrefixResult.DUPLICATE, reg.setPrefix(TemplateKind.OFFER, "re"))
        assertEquals(NumberRegistry.PrefixResult.INVALID, reg.setPrefix(TemplateKind.OFFER, "§§"))
        assertEquals(NumberRegistry.PrefixResult.OK, reg.setPrefix(TemplateKind.OFFER, "ang"))
        assertEquals("ANG", reg.sequence(TemplateKind.OFFER).prefix)
    }

    /**
     * The sender has every field that validation asks of an invoice, including VAT ID and bank
     * data.
     */
    private val seller = Sender(name = "Muster GmbH", street = "Hauptstr. 1", zip = "10115", city = "Berlin", vatId = "DE123456789",
        iban = "DE89370400440532013000", bic = "COBADEFFXXX")

    /**
     * The lines are 2.5 h at 100 and 19 % (250.00) and a credit of -1 m at 10 and 7 % (-10.00).
     * The third line is blank, and neither the validation nor the CII output counts it.
     */
    internal fun invoice() = DocData(
        TemplateKind.INVOICE, number = "RE-2026-0007", date = LocalDate.of(2026, 3, 1), serviceDate = LocalDate.of(2026, 2, 27),
        sender = seller, recipient = Party(name = "Kunde AG", street = "Weg 2", zip = "80331", city = "München"),
        items = listOf(ItemInput("Beratung", "2,5", "HUR", "100", 19), ItemInput("Kabel", "-1", "MTR", "10", 7), ItemInput(qty = "1", price = "")),
        skontoPercent = "2", skontoDays = "10",
    )

    @Test fun validationPerKindAndEInvoice() {
        // Only an item is set, so the sender, recipient and service date are reported missing.
        val empty = DocData(TemplateKind.INVOICE, items = listOf(ItemInput("x", "1", price = "300")))
        val codes = Validation.validate(empty).map { it.code }
        assertTrue(codes.containsAll(listOf(Problem.Code.SENDER_NAME, Problem.Code.RECIPIENT_NAME, Problem.Code.SERVICE_DATE)))
        assertEquals(emptyList<Problem>(), Validation.validate(invoice()))
        // E-invoices check more: a country code that is no ISO code is refused only there.
        val foreign = invoice().copy(recipient = invoice().recipient.copy(country = "D1"))
        assertEquals(emptyList<Problem>(), Validation.validate(foreign))
        assertEquals(listOf(Problem.Code.RECIPIENT_COUNTRY), Validation.validate(foreign, eInvoice = true).map { it.code })
        // An item with an unreadable price names its line.
        val bad = invoice().copy(items = listOf(ItemInput("a", "1", price = "1"), ItemInput("b", "1", price = "x")))
        // The index is zero-based, so 1 names the second item, the only unreadable one.
        assertEquals(listOf(Problem(Problem.Code.ITEM_PRICE, 1)), Validation.validate(bad))
        // A letter with both parties still needs its body text.
        assertEquals(listOf(Problem.Code.LETTER_CONTENT), Validation.validate(DocData(TemplateKind.LETTER, sender = seller, recipient = invoice().recipient)).map { it.code })
    }

    @Test fun ciiXmlCarriesLinesTotalsAndUnits() {
        val xml = CiiXml.build(invoice(), texts = CiiTexts(paymentTerms = "Zahlbar in 14 Tagen"))
        // The parser is namespace-aware, but getElementsByTagName still matches the prefixed names
        // as they are written.
        val dom = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(xml.byteInputStream())
        // Collects every element with the tag, in document order.
        fun all(tag: String) = dom.getElementsByTagName(tag).let { l -> (0 until l.length).map { l.item(it) } }
        fun text(tag: String) = all(tag).map { it.textContent }
        // Other ram:ID elements exist, so only the document number is kept.
        assertEquals(listOf("RE-2026-0007"), text("ram:ID").filter { it.startsWith("RE") })
        assertEquals(listOf("Beratung", "Kabel"), text("ram:Name").filter { it == "Beratung" || it == "Kabel" })
        val qty = all("ram:BilledQuantity")
        assertEquals(listOf("HUR", "MTR"), qty.map { it.attributes.getNamedItem("unitCode").nodeValue })
        assertEquals(listOf("2.5", "-1"), qty.map { it.textContent }) // BR-27: the sign sits on the quantity
        assertEquals(listOf("250.00", "-10.00", "240.00"), text("ram:LineTotalAmount")) // two lines, then the header
        // The tax basis is the same net sum: 250.00 - 10.00.
        assertEquals(listOf("240.00"), text("ram:TaxBasisTotalAmount"))
        // 240.00 net + 47.50 + (-0.70) tax = 286.80.
        assertEquals(listOf("286.80"), text("ram:GrandTotalAmount"))
        // One tax amount per VAT group: 250.00 x 19 % and -10.00 x 7 %.
        assertEquals(listOf("47.50", "-0.70"), text("ram:CalculatedAmount"))
        // The skonto terms are written as a structured text, with the percent to two decimals.
        assertTrue(text("ram:Description").any { it.contains("#SKONTO#TAGE=10#PROZENT=2.00#") })
        assertEquals(listOf("58"), text("ram:TypeCode").filter { it == "58" }) // SEPA transfer with the IBAN
        // All five XML special characters are replaced.
        assertEquals("a &amp; &lt;b&gt; &quot;c&quot; &apos;", CiiXml.escape("a & <b> \"c\" '"))
    }

    @Test fun xmpDeclaresFacturXOnlyWithTheAttachment() {
        val meta = Xmp.Meta("RE-1", "", "tool", "prod", "2026-03-01T10:00:00Z", "2026-03-01T10:00:00Z")
        val plain = Xmp.packet(meta)
        val fx = Xmp.packet(meta, Xmp.FacturX())
        // Without a Factur-X part, the packet still declares PDF/A but names no attached XML.
        assertTrue(plain.contains("pdfaid:part") && !plain.contains("fx:DocumentFileName"))
        assertTrue(fx.contains("factur-x.xml") && fx.contains(Xmp.FX_NS))
        assertFalse(plain.contains("dc:creator"))
        val sig = IccProfile.srgb()
        // The first four bytes of an ICC profile hold its size big-endian, which is ByteBuffer's
        // default order.
        assertEquals(sig.size, java.nio.ByteBuffer.wrap(sig, 0, 4).int)
        // Every ICC profile has the signature acsp at byte 36.
        assertEquals("acsp", String(sig, 36, 4))
    }
}
