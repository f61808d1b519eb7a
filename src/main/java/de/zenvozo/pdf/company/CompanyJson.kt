/*
 * Converts a server JSON response into a CompanyData snapshot of company, employee, licence and
 * legal notice. Missing sections are replaced by empty objects, so every field falls back to a
 * default instead of the parse failing. The optional bank, logo, stamp and signature blocks stay
 * nullable until they are mapped. The ETag is read from the body first, and the response header is
 * used only as a fallback.
 */
package de.zenvozo.pdf.company

import de.zenvozo.pdf.net.flag
import de.zenvozo.pdf.net.str
import org.json.JSONObject

object CompanyJson {
    /** Antwort → CompanyData. */
    fun parse(o: JSONObject, headerEtag: String = ""): CompanyData {
        // A section that is missing or not an object becomes an empty object, so a response
        // holding only "etag" still parses into defaults.
        val c = o.optJSONObject("company") ?: JSONObject()
        val e = o.optJSONObject("employee") ?: JSONObject()
        val lic = o.optJSONObject("licence") ?: JSONObject()

        val bankJ = c.optJSONObject("bank")
        val bank = bankJ?.let { Bank(it.str("name"), it.str("iban"), it.str("bic")) }

        // Entries that are not objects, or whose value is blank, are dropped; a blank label is
        // kept.
        val extras = c.optJSONArray("extra")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { f -> f.str("label") to f.str("value") }?.takeIf { (_, v) -> v.isNotBlank() } }
        } ?: emptyList()

        // Only non-blank prefix values are copied, under their keys as given.
        val prefixes = mutableMapOf<String, String>()
        c.optJSONObject("numberPrefixes")?.let { pj ->
            pj.keys().forEach { k -> val v = pj.str(k); if (v.isNotBlank()) prefixes[k] = v }
        }

        val logo = c.optJSONObject("logo")
        val stamp = c.optJSONObject("stamp")
        val sig = e.optJSONObject("signature")

        // A bank with neither IBAN nor name becomes null. A blank country becomes "DE", and an
        // absent logo or stamp gives version 0 and an empty URL.
        val company = Company(
            id = c.optLong("id", 0),
            name = c.str("name"),
            legalForm = c.str("legalForm"),
            street = c.str("street"),
            zip = c.str("zip"),
            city = c.str("city"),
            country = c.str("country", "DE").ifBlank { "DE" },
            phone = c.str("phone"),
            email = c.str("email"),
            web = c.str("web"),
            vatId = c.str("vatId"),
            taxNo = c.str("taxNo"),
            registerCourt = c.str("registerCourt"),
            registerNo = c.str("registerNo"),
            managingDirectors = c.str("managingDirectors"),
            bank = bank?.takeIf { it.iban.isNotBlank() || it.name.isNotBlank() },
            footer = c.str("footer"),
            extra = extras,
            numberPrefixes = prefixes,
            smallBusiness = c.flag("smallBusiness"),
            logoVersion = logo?.optInt("version", 0) ?: 0,
            stampVersion = stamp?.optInt("version", 0) ?: 0,
            brandColor = c.str("brandColor"),
            logoUrl = logo?.let { it.str("url") } ?: "",
            stampUrl = stamp?.let { it.str("url") } ?: "",
        )

        // A blank authority, role or signature status becomes "none", "member" or "none", so
        // callers compare against fixed values.
        val employee = Employee(
            email = e.str("email"),
            name = e.str("name"),
            title = e.str("title"),
            authority = e.str("authority", "none").ifBlank { "none" },
            authorityLabel = e.str("authorityLabel"),
            role = e.str("role", "member").ifBlank { "member" },
            verified = e.flag("verified"),
            verifiedAt = e.str("verifiedAt"),
            phone = e.str("phone"),
            department = e.str("department"),
            mayStamp = e.flag("mayStamp"),
            maySign = e.flag("maySign"),
            signatureStatus = sig?.let { it.str("status", "none") }?.ifBlank { "none" } ?: "none",
            signatureVersion = sig?.optInt("version", 0) ?: 0,
            signatureUrl = sig?.let { it.str("url") } ?: "",
        )

        // ETag: zuerst "etag" im Body, sonst Header.
        val etag = o.str("etag").ifBlank { cleanEtag(headerEtag) }

        // Without a "licence" block, the plan and end date are empty and seats is 0.
        return CompanyData(
            etag = etag,
            company = company,
            employee = employee,
            licencePlan = lic.str("plan"),
            licenceUntil = lic.str("until"),
            seats = lic.optInt("seats", 0),
            legalNotice = o.str("legalNotice"),
        )
    }

    /** Header-ETag von Anführungszeichen/Weak-Prefix bereinigen. */
    fun cleanEtag(h: String): String = h.trim().removePrefix("W/").trim('"')
}
