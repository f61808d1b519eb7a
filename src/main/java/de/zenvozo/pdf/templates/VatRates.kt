package de.zenvozo.pdf.templates

/** MwSt-Sätze als Prozentzahl (19, 7, 0). */
object VatRates {
    /**
     * Line rates are compared to 0 when deciding whether an exemption note is needed.
     */
    val all = listOf(19, 7, 0)
}
