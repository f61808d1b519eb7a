package de.zenvozo.pdf.company

/**
 * Eine Firma mit Adress-, Steuer- und Bankangaben.
 */
data class Company(
    val id: Long = 0,
    val name: String = "",
    /** Rechtsform, z.B. "GmbH", "UG", "OHG". */
    val legalForm: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val country: String = "DE",
    val phone: String = "",
    val email: String = "",
    val web: String = "",
    val vatId: String = "",
    val taxNo: String = "",
    /** Handelsregister-Eintrag. */
    val registerCourt: String = "",
    val registerNo: String = "",
    val managingDirectors: String = "",
    val bank: Bank? = null,
    /** Zusatzzeile in der Fußzeile. */
    val footer: String = "",
    /** Freie zusätzliche Zeilen als Schlüssel/Wert-Paare. */
    val extra: List<Pair<String, String>> = emptyList(),
    /** Gewählte Nummern-Präfixe pro Dokumenttyp. */
    val numberPrefixes: Map<String, String> = emptyMap(),
    /** `true` = Kleinunternehmer. */
    val smallBusiness: Boolean = false,
    val logoVersion: Int = 0,
    val stampVersion: Int = 0,
    /** Hauptfarbe. */
    val brandColor: String = "",
    val logoUrl: String = "",
    /** Wie [logoUrl], nur für Stempel/Unterschrift. */
    val stampUrl: String = "",
)
