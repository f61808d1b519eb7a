/*
 * Removes the password protection from a PDF. The input comes either from the source URI or from
 * the picker. The user then types the password, and unlockDocument runs under the busy runner.
 * Compose state holds the picked input, the message, the password and the result file. The save
 * launcher's callback acts only once result holds a file, and then saveAndOpen writes that file to
 * the chosen URI and passes it on to onResult. A failure in any step becomes the message shown
 * under the form.
 */
package de.zenvozo.pdf.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.userMessage
import java.io.File

/** Unlock: the password removes the protection; the unprotected copy is saved and then opened. */
@Composable
fun UnlockScreen(source: Uri?, onBack: () -> Unit, onResult: (Uri) -> Unit) {
    val context = LocalContext.current
    val busy = rememberBusy()
    val src = remember { mutableStateOf<ToolInput?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val pw = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<File?>(null) }
    // Every failure is formatted through err_generic with the short userMessage text and stored in
    // message, which ToolScreen shows below the form.
    val onError = { t: Throwable -> message.value = context.getString(R.string.err_generic, t.userMessage()) }
    val pick = rememberInputPicker(busy, src, message)
    // The open document's own file is read again from its source, since the working copy is decrypted.
    LaunchedEffect(source) {
        // The effect is keyed on source, so it runs again only when a different source arrives.
        // With a null source, the picker is the only way to get an input.
        if (source != null) busy.run(context.getString(R.string.working), onError, LoadAndPickInput(context, source) { src.value = it })
    }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val out = result.value
        // The URI is null when the user cancels the create dialog. Without both a target and a
        // result file, nothing is saved.
        if (uri != null && out != null) busy.run(context.getString(R.string.working), onError) { saveAndOpen(context, out, uri, onResult) }
    }
    ToolScreen(stringResource(R.string.tl_unlock), onBack, busy, message.value) {
        ToolInputCard(src.value) { pick.launch(arrayOf("application/pdf")) }
        val s = src.value
        // The password field and unlock button appear only once an input exists. s is a local
        // value, so the click lambda keeps the input shown in this composition.
        if (s != null) {
            NoticeBox(stringResource(R.string.tl_unlock_hint))
            PasswordField(pw.value, { pw.value = it }, stringResource(R.string.tl_password))
            // pw, result, save and message are passed as state holders and the launcher, not as
            // plain values.
            Button(
                onClick = { busy.run(context.getString(R.string.working), onError) { unlockDocument(context, s, pw, result, save, message) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.tl_unlock_do)) }
        }
    }
}
