/*
 * Builds up to six footer lines from a Company, in fixed order: address, legal details, tax and
 * bank, contact, extra entries and free footer text. Each line joins its non-blank parts with " ·
 * ", and a line is added only if it has a part, so an empty company yields an empty list.
 */
package de.zenvozo.pdf.company

/** Pflicht-Footerzeilen für ein Dokument. Nur nicht-leere Blöcke, stabil getrennt. */
fun Company.legalFooterLines(): List<String> {
    val lines = mutableListOf<String>()
    // 1. Firmenname und Adresse.
    val addrLine = listOf(name, street, listOf(zip, city).filter { it.isNotBlank() }.joinToString(" "))
        .filter { it.isNotBlank() }
    // For example, name "A GmbH", zip "10115" and a blank city give "A GmbH · 10115".
    if (addrLine.isNotEmpty()) lines += addrLine.joinToString(" · ")

    // 2. Rechtsform, Sitz, Registergericht/Register-Nr. und Geschäftsführung.
    val legal = mutableListOf<String>()
    // The legal form is skipped when the name already contains it, as with "A GmbH" and "GmbH".
    if (legalForm.isNotBlank() && !name.contains(legalForm)) legal += legalForm
    if (city.isNotBlank()) legal += "Sitz: $city"
    if (registerCourt.isNotBlank() || registerNo.isNotBlank())
        legal += listOf(registerCourt, registerNo).filter { it.isNotBlank() }.joinToString(" ")
    if (managingDirectors.isNotBlank()) legal += "Geschäftsführung: $managingDirectors"
    if (legal.isNotEmpty()) lines += legal.joinToString(" · ")

    // 3. USt-/Steuer-Nr. und Bankverbindung.
    val tax = mutableListOf<String>()
    if (vatId.isNotBlank()) tax += "USt-IdNr.: $vatId"
    if (taxNo.isNotBlank()) tax += "St.-Nr.: $taxNo"
    // Bank details appear only with an IBAN, so a bank with just a name is left out here.
    if (bank != null && bank.iban.isNotBlank()) tax += listOf(bank.name, "IBAN ${bank.iban}", if (bank.bic.isNotBlank()) "BIC ${bank.bic}" else "").filter { it.isNotBlank() }.joinToString(" ")
    if (tax.isNotEmpty()) lines += tax.joinToString(" · ")

    // 4. Kontakt.
    val contact = listOf(phone, email, web).filter { it.isNotBlank() }
    if (contact.isNotEmpty()) lines += contact.joinToString(" · ")

    // 5. Zusatzangaben & Fußzeile.
    if (extra.isNotEmpty()) lines += extra.joinToString(" · ") { (l, v) -> if (l.isBlank()) v else "$l: $v" }
    if (footer.isNotBlank()) lines += footer
    return lines
}
