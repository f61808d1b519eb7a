package de.zenvozo.pdf.company

/** Bankverbindung. */
data class Bank(
    val name: String = "",
    val iban: String = "",
    val bic: String = "",
)
