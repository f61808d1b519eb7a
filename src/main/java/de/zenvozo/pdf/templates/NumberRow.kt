package de.zenvozo.pdf.templates

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One settings row's editable state: prefix + next number, bound
 *  to snapshot state so Compose recomposes on edits. */
internal class NumberRow(val kind: TemplateKind, prefix: String, next: String) {
    /**
     * Both are raw strings; nothing here parses or validates them.
     */
    var prefix by mutableStateOf(prefix)
    var next by mutableStateOf(next)
}
