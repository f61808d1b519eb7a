package de.zenvozo.pdf.company

/**
 * The signature prefix is null unless maySign is set and authority is gf, ia, iv or ppa. For gf it
 * is an empty string, which is still non-null, so it still counts towards mayUseCompanyBlock.
 */
data class Employee(
    val email: String = "",
    val name: String = "",
    val title: String = "",
    val authority: String = "none",      // gf | ia | iv | ppa | none
    val authorityLabel: String = "",
    val role: String = "member",
    val verified: Boolean = false,
    val verifiedAt: String = "",
    val phone: String = "",
    val department: String = "",
    val mayStamp: Boolean = false,       // Siegel setzen
    val maySign: Boolean = false,        // Unterschrift mit Logik-Prefix
    val signatureStatus: String = "none",
    val signatureVersion: Int = 0,
    val signatureUrl: String = ""
) {
    /** Kürzel vor der Unterschrift. */
    val authorityPrefix: String?
        get() = if (!maySign) null else when (authority) {
            "gf" -> ""
            "ia" -> "i. A."
            "iv" -> "i. V."
            "ppa" -> "ppa."
            else -> null
        }

    /** Vollständiges Firmen-Unterschriftblock nur, wenn alles gedeckt ist. */
    val mayUseCompanyBlock: Boolean
        get() = verified && authorityPrefix != null && signatureStatus == "approved"

    /** Verifizierung steht noch aus. */
    val waitingForVerification: Boolean
        get() = !verified
}
