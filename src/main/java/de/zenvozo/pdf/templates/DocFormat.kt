/*
 * Turns amounts, rates, dates and country codes into display strings for documents, selected by a
 * language code. The number formatters use UK separators for "en" and German separators for every
 * other code. Only locale() handles "sq", and countryLine uses it for country names. In English
 * the euro sign goes before the number, with any minus kept in front of it; other languages put it
 * after the number with a space.
 */
package de.zenvozo.pdf.templates

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object DocFormat {
    fun locale(lang: String): Locale =
        if (lang == "en") Locale.UK else if (lang == "sq") Locale("sq", "AL") else Locale.GERMANY

    private fun symbols(lang: String) = DecimalFormatSymbols(if (lang == "en") Locale.UK else Locale.GERMANY)

    fun money(v: BigDecimal, lang: String): String {
        // The scale is fixed at exactly two decimals before formatting, so 1.005 becomes 1.01 (DE:
        // 1,01 €).
        val s = DecimalFormat("#,##0.00", symbols(lang)).format(v.setScale(2, RoundingMode.HALF_UP))
        return if (lang == "en") {
            if (s.startsWith("-")) "-€" + s.substring(1) else "€$s"
        } else {
            "$s €"
        }
    }

    fun amount(v: BigDecimal, lang: String): String =
        DecimalFormat("#,##0.00", symbols(lang)).format(v.setScale(2, RoundingMode.HALF_UP))

    /** Plain number: minDecimals..4 decimals (extra trailing zeros dropped), rounded half-up, never a currency. */
    fun number(v: BigDecimal, lang: String, minDecimals: Int = 0): String {
        val min = minDecimals.coerceIn(0, 4)
        // With minDecimals 2 the pattern is #,##0.00##, so 1.5 gives 1,50 and 1.23456 gives 1,2346
        // in German.
        val pattern = "#,##0." + "0".repeat(min) + "#".repeat(4 - min)
        val fmt = DecimalFormat(pattern, symbols(lang))
        fmt.roundingMode = RoundingMode.HALF_UP
        return fmt.format(v)
    }

    /** Money value for invoice prices/lines/totals: 2 to 4 decimals with the currency sign. */
    fun price(v: BigDecimal, lang: String): String {
        val s = number(v, lang, minDecimals = 2)
        return if (lang == "en") {
            if (s.startsWith("-")) "-€" + s.substring(1) else "€$s"
        } else {
            "$s €"
        }
    }

    /** VAT/discount rate: up to 4 decimals (e.g. 19%, 19.7%) with the market's % convention. */
    fun percent(v: BigDecimal, lang: String): String {
        // Trailing zeros are stripped first, so 19.00 prints as 19 % in German or 19% in English.
        val s = number(v.stripTrailingZeros(), lang)
        return if (lang == "en") "$s%" else "$s %"
    }

    fun date(d: LocalDate, lang: String): String =
        d.format(DateTimeFormatter.ofPattern(if (lang == "en") "dd/MM/yyyy" else "dd.MM.yyyy"))

    /** Country displayed as a line only when foreign (≠ home). */
    fun countryLine(code: String, homeCountry: String, lang: String): String {
        val c = code.trim().uppercase()
        if (c.isEmpty() || c == homeCountry.trim().uppercase()) return ""
        val name = Locale("", c).getDisplayCountry(locale(lang))
        // For an unknown code, getDisplayCountry returns the code itself, so the raw code is
        // shown; either result is uppercased.
        return (if (name.isNotBlank() && name != c) name else c).uppercase(locale(lang))
    }
}
