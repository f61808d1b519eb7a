package de.zenvozo.pdf.company

/** Gesamtzustand: ETag + Company + Employee + Lizenz + Rechtshinweis. */
data class CompanyData(
    val etag: String,
    val company: Company,
    val employee: Employee,
    val licencePlan: String = "",
    val licenceUntil: String = "",
    val seats: Int = 0,
    val legalNotice: String = "",
)
