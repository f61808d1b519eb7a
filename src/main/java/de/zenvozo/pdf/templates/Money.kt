package de.zenvozo.pdf.templates

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Exact monetary arithmetic. Amounts are rounded to whole cents
 * (ROUND_HALF_UP).
 */
object Money {
    /**
     * Scale 2 keeps sums at scale 2 and equal to rounded amounts.
     */
    val ZERO: BigDecimal = BigDecimal.ZERO.setScale(2)
    val HUNDRED: BigDecimal = BigDecimal(100)

    fun round(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)

    /**
     * Parse a user-typed amount. Accepts "1.234,56" (German), "1234,5",
     * "9,95 €". Returns null for garbage ("-", "abc")
     * so callers can treat unparsable input as 0.
     */
    fun parse(input: String?): BigDecimal? {
        if (input == null) return null
        var s = input.trim()
            .replace("€", "")
            .replace("EUR", "", ignoreCase = true)
            .replace(" ", "")      // normal spaces
            .replace("\u00A0", "") // nbsp
            .replace("\u202F", "") // narrow nbsp
            .replace("'", "")      // apostrophe thousands separator
        if (s.isEmpty()) return null

        // A comma always wins: "1.234,56" becomes 1234.56. Two or more dots become thousands:
        // "1.234.567" becomes 1234567. A single dot stays decimal: "1.234" stays 1.234.
        s = when {
            // German/EU: comma = decimal separator, dots = thousands
            s.contains(',') -> s.replace(".", "").replace(',', '.')
            // multiple dots, no comma: dots were thousands separators
            s.count { it == '.' } > 1 -> s.replace(".", "")
            else -> s
        }
        // This rejects exponents such as "1e5", which BigDecimal would accept.
        if (!s.matches(Regex("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)$"))) return null
        return runCatching { BigDecimal(s) }.getOrNull()
    }

    /** Fixed 2-decimal string: "1234.50". */
    fun plain(v: BigDecimal): String = round(v).toPlainString()
}
