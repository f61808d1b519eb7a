/*
 * Keeps one draft per template kind, the sender profile and a capped most-recent-first customer
 * list as JSON files in an app-private folder, with all bytes going through Secure.readFile and
 * Secure.writeFile. Domain objects are turned into JSONObject trees by the paired *To and *From
 * mappers and stored as UTF-8 text. On read, any failure becomes null or a default value. Draft
 * and sender saves return failures as a Result, while customer updates swallow them. Document
 * number counters live in Prefs.raw behind a NumberStorage adapter rather than in these files.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Secure
import java.io.File
import java.io.IOException
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Secure local store for templates/drafts, sender and the saved customers.
 * One file each, read and written through Secure.
 */
object TemplateStore {

    // ---- paths ----------------------------------------------------------------------------

    private const val MAX_CUSTOMERS = 30

    /**
     * mkdirs runs on every path lookup and its result is ignored, so the folder exists before each
     * write without a separate setup call.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "templates").apply { mkdirs() }

    /**
     * The file name depends only on the kind's apiKind, so saving a second draft of the same kind
     * replaces the first.
     */
    private fun draftFile(context: Context, kind: TemplateKind) =
        File(dir(context), "draft_${kind.apiKind}.bin")   // one draft per kind

    private fun senderFile(context: Context) = File(dir(context), "sender.bin")
    private fun customersFile(context: Context) = File(dir(context), "customers.bin")

    /**
     * A missing file (Secure returning null), unreadable bytes and malformed JSON all collapse to
     * null, so callers treat corrupt files as absent.
     */
    private fun read(file: File): JSONObject? =
        runCatching { Secure.readFile(file)?.let { JSONObject(String(it, Charsets.UTF_8)) } }.getOrNull()

    /**
     * Exceptions from Secure or encoding propagate from here; every caller wraps this in
     * runCatching.
     */
    private fun write(file: File, json: JSONObject) =
        Secure.writeFile(file, json.toString().toByteArray(Charsets.UTF_8))

    // ---- draft of a document ------------------------------------------------------------------

    /** Loads the last draft for the kind; null = none. */
    fun loadDraft(context: Context, kind: TemplateKind): DocData? =
        read(draftFile(context, kind))?.let { runCatching { docFrom(it, kind) }.getOrNull() }

    /** Saves/overwrites the draft. */
    fun saveDraft(context: Context, doc: DocData): Result<Unit> = runCatching {
        // The target file is picked from doc.kind. loadDraft later rebuilds the document with the
        // kind it was asked for, not the stored "kind" field.
        write(draftFile(context, doc.kind), docTo(doc))
    }

    // ---- sender -------------------------------------------------------------------------------

    fun loadSender(context: Context): Sender? = read(senderFile(context))?.let(::senderFrom)

    /**
     * Any write failure is returned as a failed Result instead of being thrown.
     */
    fun saveSender(context: Context, s: Sender): Result<Unit> =
        runCatching { write(senderFile(context), senderTo(s)) }

    // ---- saved customers (newest first, duplicates out) ---------------------------------------

    fun customers(context: Context): List<Party> {
        // No file, unreadable content or no "list" array all yield an empty list.
        val arr = read(customersFile(context))?.optJSONArray("list") ?: return emptyList()
        // Entries that are not JSON objects are skipped rather than failing the whole list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::partyFrom) }
    }

    /** Puts the customer at the top (deduplicated by key), caps the list. */
    fun rememberCustomer(context: Context, p: Party) {
        // Parties whose hasName is false are never stored.
        if (!p.hasName) return
        // New entry first, older ones with the same key dropped. For example, stored [A, B, C]
        // plus B' with B's key becomes [B', A, C]. Once there are more than 30, take keeps the
        // newest 30 and drops the oldest.
        val next = listOf(p) + customers(context).filter { it.key != p.key }
        // A failed write is swallowed, so the file keeps its previous list.
        runCatching {
            write(
                customersFile(context),
                JSONObject().put("list", JSONArray(next.take(MAX_CUSTOMERS).map(::partyTo)))
            )
        }
    }

    /**
     * This is a read-filter-write cycle that removes every entry sharing the key. It needs no cap
     * because the list can only shrink.
     */
    fun forgetCustomer(context: Context, p: Party) {
        val next = customers(context).filter { it.key != p.key }
        runCatching {
            write(customersFile(context), JSONObject().put("list", JSONArray(next.map(::partyTo))))
        }
    }

    // ---- number registry, backed by Prefs.raw -------------------------------------------------

    val numbers: NumberRegistry by lazy { NumberRegistry(PrefsNumbers) }

    /**
     * Adapts Prefs.raw to NumberStorage so NumberRegistry never touches SharedPreferences
     * directly.
     */
    private object PrefsNumbers : NumberStorage {
        /**
         * The contains check turns an absent key into null. Only present keys are read, so for a
         * stored long the value is returned and the default 1 does not apply.
         */
        override fun getLong(key: String): Long? = Prefs.raw.let {
            if (it.contains(key)) it.getLong(key, 1) else null
        }
        override fun putLong(key: String, value: Long) {
            // commit writes synchronously and returns false on failure. That is turned into an
            // IOException so the registry knows the counter was not persisted.
            if (!Prefs.raw.edit().putLong(key, value).commit()) throw IOException("counter not saved")
        }
        /**
         * Returns null when no prefix has been stored.
         */
        override fun getString(key: String): String? = Prefs.raw.getString(key, null)
        override fun putString(key: String, value: String) {
            if (!Prefs.raw.edit().putString(key, value).commit()) throw IOException("prefix not saved")
        }
    }

    // ---- JSON mapping ---------------------------------------------------------------------------

    private fun JSONObject.str(key: String, def: String = ""): String =
        if (has(key) && !isNull(key)) optString(key, def) else def

    /**
     * Empty or non-ISO strings become null rather than failing the whole document.
     */
    private fun JSONObject.date(key: String): LocalDate? =
        str(key).takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * A null date is written as an empty string, which date() reads back as null.
     */
    private fun JSONObject.putDate(key: String, d: LocalDate?): JSONObject =
        put(key, d?.toString() ?: "")

    /**
     * The field names here must match partyFrom exactly, or values are silently lost on read.
     */
    private fun partyTo(p: Party) = JSONObject()
        .put("name", p.name).put("addition", p.addition).put("street", p.street)
        .put("zip", p.zip).put("city", p.city).put("country", p.country)
        .put("vatId", p.vatId).put("email", p.email)

    /**
     * str treats a missing key or JSON null as absent. For example, a party saved without a
     * country reads back with "DE".
     */
    private fun partyFrom(o: JSONObject) = Party(
        name = o.str("name"), addition = o.str("addition"), street = o.str("street"),
        zip = o.str("zip"), city = o.str("city"), country = o.str("country", "DE"),
        vatId = o.str("vatId"), email = o.str("email")
    )

    /**
     * These key names must stay in step with senderFrom, which falls back to an empty string for
     * any key it cannot find.
     */
    private fun senderTo(s: Sender) = JSONObject()
        .put("name", s.name).put("addition", s.addition).put("street", s.street)
        .put("zip", s.zip).put("city", s.city).put("country", s.country)
        .put("phone", s.phone).put("email", s.email).put("web", s.web)
        .put("vatId", s.vatId).put("taxNo", s.taxNo)
        .put("bankName", s.bankName).put("iban", s.iban).put("bic", s.bic)
        .put("contactName", s.contactName)

    /**
     * Country falls back to "DE" and every other field to an empty string.
     */
    private fun senderFrom(o: JSONObject) = Sender(
        name = o.str("name"), addition = o.str("addition"), street = o.str("street"),
        zip = o.str("zip"), city = o.str("city"), country = o.str("country", "DE"),
        phone = o.str("phone"), email = o.str("email"), web = o.str("web"),
        vatId = o.str("vatId"), taxNo = o.str("taxNo"),
        bankName = o.str("bankName"), iban = o.str("iban"), bic = o.str("bic"),
        contactName = o.str("contactName")
    )

    /**
     * Quantity and price are kept as the raw input strings, so no number parsing happens on save.
     */
    private fun itemTo(i: ItemInput) = JSONObject()
        .put("description", i.description).put("qty", i.qty).put("unit", i.unit)
        .put("price", i.price).put("rate", i.rate)

    /**
     * Missing fields get the defaults "1" and "C62". A rate outside VatRates.all falls back to 19,
     * so a stored 17 would load as 19.
     */
    private fun itemFrom(o: JSONObject) = ItemInput(
        description = o.str("description"),
        qty = o.str("qty", "1"),
        unit = o.str("unit", "C62"),
        price = o.str("price"),
        rate = o.optInt("rate", 19).let { if (it in VatRates.all) it else 19 }
    )

    /**
     * Enums are stored by name, and dates go through putDate so null dates round-trip as empty
     * strings.
     */
    private fun docTo(d: DocData) = JSONObject()
        .put("v", 1).put("kind", d.kind.name).put("language", d.language)
        .put("sender", senderTo(d.sender)).put("recipient", partyTo(d.recipient))
        .put("number", d.number)
        .putDate("date", d.date).putDate("serviceDate", d.serviceDate)
        .putDate("serviceEnd", d.serviceEnd)
        .put("customerNo", d.customerNo).put("yourRef", d.yourRef)
        .putDate("yourRefDate", d.yourRefDate)
        .put("ourRef", d.ourRef)
        .put("buyerReference", d.buyerReference)
        .put("subject", d.subject)
        .put("intro", d.intro).put("closing", d.closing)
        .put("notes", d.notes)
        .put("items", JSONArray(d.items.map(::itemTo)))
        .put("vatMode", d.vatMode.name).put("exemptionNote", d.exemptionNote)
        .put("paymentDays", d.paymentDays)
        .put("skontoPercent", d.skontoPercent).put("skontoDays", d.skontoDays)
        .putDate("validUntil", d.validUntil)
        .put("showPrices", d.showPrices).put("amount", d.amount)
        .put("receiptRate", d.receiptRate).put("purpose", d.purpose)
        .put("place", d.place).put("salutation", d.salutation)
        .put("body", d.body).put("signer", d.signer).put("signerTitle", d.signerTitle)

    /**
     * Each field falls back on its own. A missing date becomes today, an unknown language becomes
     * "de", and an unknown vatMode becomes STANDARD. A missing items array gives one blank item
     * when kind.hasItems is true, otherwise no items. Any exception is caught by loadDraft's
     * runCatching and makes the draft null.
     */
    private fun docFrom(o: JSONObject, kind: TemplateKind) = DocData(
        kind = kind,
        language = o.str("language", "de").let { if (it in TemplateTexts.languages) it else "de" },
        sender = o.optJSONObject("sender")?.let(::senderFrom) ?: Sender(),
        recipient = o.optJSONObject("recipient")?.let(::partyFrom) ?: Party(),
        number = o.str("number"),
        date = o.date("date") ?: LocalDate.now(),
        serviceDate = o.date("serviceDate"),
        serviceEnd = o.date("serviceEnd"),
        customerNo = o.str("customerNo"),
        yourRef = o.str("yourRef"),
        yourRefDate = o.date("yourRefDate"),
        ourRef = o.str("ourRef"),
        buyerReference = o.str("buyerReference"),
        subject = o.str("subject"),
        intro = o.str("intro"),
        closing = o.str("closing"),
        notes = o.str("notes"),
        items = o.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::itemFrom) }
        } ?: if (kind.hasItems) listOf(ItemInput()) else emptyList(),
        vatMode = runCatching { VatMode.valueOf(o.str("vatMode", "STANDARD")) }
            .getOrDefault(VatMode.STANDARD),
        exemptionNote = o.str("exemptionNote"),
        paymentDays = o.str("paymentDays"),
        skontoPercent = o.str("skontoPercent"),
        skontoDays = o.str("skontoDays"),
        validUntil = o.date("validUntil"),
        showPrices = o.optBoolean("showPrices", false),
        amount = o.str("amount"),
        receiptRate = o.optInt("receiptRate", 19).let { if (it in VatRates.all) it else 19 },
        purpose = o.str("purpose"),
        place = o.str("place"),
        salutation = o.str("salutation"),
        body = o.str("body"),
        signer = o.str("signer"),
        signerTitle = o.str("signerTitle")
    )
}
