package de.zenvozo.pdf.templates

/**
 * VAT category with its UNTDID 5305 code.
 */
enum class TaxCategory(val code: String) {
    /** Standard rate. */
    STANDARD("S"),

    /** Zero-rated. */
    ZERO("Z"),

    /** Exempt from VAT. */
    EXEMPT("E"),

    /** Reverse charge: the buyer owes the VAT. */
    REVERSE_CHARGE("AE"),
}
