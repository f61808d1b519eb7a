package de.zenvozo.pdf

import android.net.Uri
import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.viewer.OpenResult
import java.io.File

// openUri: merkt einen Passwortfehler und die Datei, für die ein Passwort benötigt wird
internal fun openUriResult(result: OpenResult, uri: Uri, copy: File,
    wrongPassword: MutableState<Boolean>, passwordFor: MutableState<Pair<Uri, File>?>) {
    // Any result other than WrongPassword clears the flag, so the prompt shows no error.
    wrongPassword.value = result == OpenResult.WrongPassword
    passwordFor.value = uri to copy
}
