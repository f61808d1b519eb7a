package de.zenvozo.pdf.net

/** A signed-in account: email address and display name. */
data class Account(
    val email: String,
    val name: String,
)
