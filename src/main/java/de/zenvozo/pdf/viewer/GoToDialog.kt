/*
 * Asks for a page number to jump to. The typed text is checked on every recomposition, and OK is
 * enabled only for a number within 1..pageCount. onGo receives the zero-based index, and the
 * dialog leaves closing to its caller.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import de.zenvozo.pdf.R

/** Asks for a page number (1..[pageCount]) and hands the zero-based index to [onGo]. */
@Composable
internal fun GoToDialog(pageCount: Int, onDismiss: () -> Unit, onGo: (Int) -> Unit) {
    // The text survives recomposition but starts empty each time the dialog enters composition.
    var text by remember { mutableStateOf("") }
    // n is null for empty text, for a number out of range, or for one too long for Int. For
    // example, with pageCount 12, "13" gives null and "05" gives 5, which becomes onGo(4). With
    // pageCount 0 the range 1..0 is empty, so OK stays disabled.
    val n = text.trim().toIntOrNull()?.takeIf { it in 1..pageCount }
    // Non-digits are dropped as the user types, so a pasted "-3" becomes "3" and a minus sign can
    // never reach the check.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.vw_go_to)) },
        text = {
            OutlinedTextField(
                text, { text = it.filter(Char::isDigit) }, singleLine = true,
                label = { Text("1 – $pageCount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = { TextButton({ n?.let { onGo(it - 1) } }, enabled = n != null) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
