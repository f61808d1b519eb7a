/*
 * Bundles company, sender-override, number text, totals and customer-presence values that a form
 * reads.
 */
package de.zenvozo.pdf.templates

class FormContext(
    val companyMode: Boolean,
    val companyName: String,
    val companySmallBusiness: Boolean,
    val overrideSender: Boolean,
    val numberText: String,
    val totals: Totals,
    val hasCustomers: Boolean
)
