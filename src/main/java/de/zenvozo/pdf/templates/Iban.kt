/*
 * Normalizes IBANs, checks them with the mod-97 test and groups them into blocks of four for
 * display.
 */
package de.zenvozo.pdf.templates

object Iban {
    fun normalize(s: String): String = s.replace(" ", "").replace("\u00A0", "").uppercase()

    /** ISO 13616 mod-97 check (rearrange, letters→10..35). 15..34 chars. */
    fun isValid(s: String): Boolean {
        val iban = normalize(s)
        if (iban.length !in 15..34) return false
        // Limits input to ASCII, because isLetterOrDigit also accepts letters from other scripts
        // that the value mapping below cannot handle.
        if (!iban.all { it.isLetterOrDigit() && it.code < 128 }) return false
        if (!iban[0].isLetter() || !iban[1].isLetter() || !iban[2].isDigit() || !iban[3].isDigit()) return false
        if (iban.startsWith("DE") && iban.length != 22) return false
        val rearranged = iban.substring(4) + iban.substring(0, 4)
        var rem = 0
        for (ch in rearranged) {
            val v = if (ch.isDigit()) ch.code - '0'.code else ch.code - 'A'.code + 10
            // Letters map to two digits (A=10), so the remainder shifts by 100; digits shift it by
            // 10.
            rem = if (v >= 10) (rem * 100 + v) % 97 else (rem * 10 + v) % 97
        }
        return rem == 1
    }

    /** Display as blocks of 4. */
    fun format(s: String): String = normalize(s).chunked(4).joinToString(" ")
}
