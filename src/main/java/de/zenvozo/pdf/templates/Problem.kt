package de.zenvozo.pdf.templates

/** Ein Prueffund: Art ([code]) und ggf. Position ([line]). */
data class Problem(
    val code: Code,
    /** Positionsindex (bei Positionsfehlern), sonst -1. */
    val line: Int = -1,
) {
    /** Art des Prueffunds. */
    enum class Code {
        // Absender
        SENDER_NAME, SENDER_ADDRESS, SENDER_TAX_ID, SENDER_COUNTRY,
        // Empfaenger
        RECIPIENT_NAME, RECIPIENT_ADDRESS, RECIPIENT_COUNTRY,
        // USt-IdNr. des Empfaengers
        BUYER_VAT_ID,
        // Leistungsdatum
        SERVICE_DATE, SERVICE_PERIOD,
        // Positionen
        NO_ITEMS, ITEM_DESCRIPTION, ITEM_QUANTITY, ITEM_PRICE,
        // Hinweis zur Steuerbefreiung
        EXEMPTION_NOTE,
        // Bankverbindung / Zahlungsfrist / Skonto
        IBAN_INVALID, PAYMENT_DAYS, SKONTO,
        // Summe negativ
        NEGATIVE_TOTAL,
        // Quittung / Geschaeftsbrief
        RECEIPT_AMOUNT, RECEIPT_PURPOSE, LETTER_CONTENT,
    }
}
