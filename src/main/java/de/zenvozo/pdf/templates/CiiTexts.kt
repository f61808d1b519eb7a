package de.zenvozo.pdf.templates

/**
 * The localized free texts a CII invoice carries (notes, exemption reasons, payment terms).
 * The defaults are the German wording, used when no language-specific texts are handed in.
 */
data class CiiTexts(
    val smallBusinessNote: String = "Gemäß § 19 UStG wird keine Umsatzsteuer berechnet.",
    val smallBusinessReason: String = "Kleinunternehmerregelung gemäß § 19 UStG",
    val reverseChargeReason: String = "Steuerschuldnerschaft des Leistungsempfängers (§ 13b UStG)",
    val paymentTerms: String = "",
)
