package de.zenvozo.pdf.edit

/** A built-in stamp: its [label] and whether a date is added. */
data class BuiltinStamp(val label: Int, val withDate: Boolean)
