package de.zenvozo.pdf.templates

object UnitCodes {
    val all = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "")
}
