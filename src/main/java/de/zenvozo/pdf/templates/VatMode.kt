package de.zenvozo.pdf.templates

/** Mehrwertsteuer-Modus eines Dokuments. */
enum class VatMode {
    /**
     * The only mode in which 0% lines require an exemption note.
     */
    STANDARD,
    /** Kleinunternehmer. */
    SMALL_BUSINESS,
    /** Steuerschuldnerschaft des Leistungsempfängers. */
    REVERSE_CHARGE,
}
