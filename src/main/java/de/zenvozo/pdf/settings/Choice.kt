package de.zenvozo.pdf.settings

/** One option of a settings choice dialog: the stored Prefs value and its shown text. */
data class Choice(val key: String, val label: String)

/** The label shown for a stored value; an unknown value is shown as stored. */
fun labelOf(choices: List<Choice>, key: String): String =
    choices.firstOrNull { it.key == key }?.label ?: key
