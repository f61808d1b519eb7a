package de.zenvozo.pdf.templates

/**
 * Sender details printed on the PDF.
 */
data class Sender(
    val name: String = "",
    val addition: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    /** ISO 3166-1 alpha-2, e.g. `"DE"`. */
    val country: String = "DE",
    val phone: String = "",
    val email: String = "",
    val web: String = "",
    val vatId: String = "",
    val taxNo: String = "",
    val bankName: String = "",
    val iban: String = "",
    val bic: String = "",
    val contactName: String = "",
) {
    /** A printable postal address needs at least a street and a city. */
    val hasAddress: Boolean get() = street.isNotBlank() && city.isNotBlank()

    /**
     * A blank country falls back to "DE", and other values are normalised, so " at " becomes "AT".
     */
    val countryCode: String get() = country.trim().uppercase().ifEmpty { "DE" }

    /**
     * A zip or city alone prints without a stray space, so "10115" and "Berlin" give "10115
     * Berlin".
     */
    val zipCity: String get() = listOf(zip.trim(), city.trim()).filter { it.isNotEmpty() }.joinToString(" ")

    /** Single-line return address: name, street, zip and city. */
    fun returnLine(): String =
        listOf(name.trim(), street.trim(), zipCity).filter { it.isNotEmpty() }.joinToString(" · ")

    /** Up to three compact footer lines: address, tax ids + bank, contact. */
    fun footerLines(labelVat: String = "USt-IdNr.", labelTax: String = "St.-Nr."): List<String> {
        val lines = mutableListOf<String>()
        val addr = listOf(name.trim(), addition.trim(), street.trim(), zipCity)
            .filter { it.isNotEmpty() }
        if (addr.isNotEmpty()) lines += addr.joinToString(" · ")

        val tax = mutableListOf<String>()
        if (vatId.isNotBlank()) tax += "$labelVat ${vatId.trim()}"
        if (taxNo.isNotBlank()) tax += "$labelTax ${taxNo.trim()}"
        // Bank details print only when an IBAN is set, so a bank name or BIC without an IBAN is
        // dropped. An empty BIC leaves no trailing space.
        if (iban.isNotBlank()) {
            tax += listOf(
                bankName.trim(),
                "IBAN " + Iban.format(iban),
                if (bic.isNotBlank()) "BIC ${bic.trim()}" else "",
            ).filter { it.isNotEmpty() }.joinToString(" ")
        }
        // Tax IDs and bank details share a single line.
        if (tax.isNotEmpty()) lines += tax.joinToString(" · ")

        val contact = listOf(phone, email, web).map { it.trim() }.filter { it.isNotEmpty() }
        if (contact.isNotEmpty()) lines += contact.joinToString(" · ")
        // Empty groups add no line, so the list holds zero to three entries.
        return lines
    }
}
