package de.zenvozo.pdf.templates

/**
 * Eine Partei auf einem Geschaeftsbrief — der Absender oder ein Empfaenger.
 * Alle Felder sind flach und frei befuellbar.
 */
data class Party(
    val name: String = "",
    val addition: String = "",     // z.B. "z.Hd. Frau Mustermann" / "Abteilung Einkauf"
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    /** ISO-3166-Code, z.B. "DE". Leerflaeche gilt als Inland. */
    val country: String = "DE",
    val vatId: String = "",        // USt-IdNr.
    val email: String = "",
) {
    val hasName: Boolean get() = name.isNotBlank()
    /**
     * Zip is not needed for an address. Street and city both must be non-blank.
     */
    val hasAddress: Boolean get() = street.isNotBlank() && city.isNotBlank()
    /**
     * Zip, addition, country, VAT ID and email are ignored. A party with only these fields still
     * counts as empty.
     */
    val isEmpty: Boolean get() = name.isBlank() && street.isBlank() && city.isBlank()

    /** Land normalisiert (Grossbuchstaben); Leere -> Inland ("DE"). */
    val countryCode: String get() = country.trim().uppercase().ifEmpty { "DE" }

    /** Normalisierter Schluessel aus Name, Strasse, PLZ und Ort. */
    val key: String get() = listOf(name, street, zip, city).joinToString("|") { it.trim().lowercase() }
}
