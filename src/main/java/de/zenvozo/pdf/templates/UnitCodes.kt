/*
 * Lists the same fourteen unit codes that `TemplateTexts` maps to labels.
 */
package de.zenvozo.pdf.templates

object UnitCodes {
    val all = listOf("C62", "HUR", "DAY", "MON", "LS", "KGM", "TNE", "MTR", "MTK", "MTQ", "LTR", "KMT", "SET", "PR")
}
