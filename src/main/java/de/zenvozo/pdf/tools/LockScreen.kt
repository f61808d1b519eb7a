package de.zenvozo.pdf.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.SectionTitle
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import java.io.File

/** Lock: an AES-256 protected copy with an open password and, optionally, restricted permissions. */
@Composable
fun LockScreen(input: ToolInput?, onBack: () -> Unit, onLocked: (Uri, String) -> Unit) {
    val context = LocalContext.current
    val busy = rememberBusy()
    val toast = rememberToast()
    val src = remember(input) { mutableStateOf(input) }
    val message = remember { mutableStateOf<String?>(null) }
    val userPw = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val restrict = remember { mutableStateOf(false) }
    val ownerPw = remember { mutableStateOf("") }
    val allowPrint = remember { mutableStateOf(true) }
    val allowCopy = remember { mutableStateOf(true) }
    val allowModify = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<File?>(null) }
    val onError = { t: Throwable -> toast(context.getString(R.string.err_generic, t.userMessage())) }
    val pick = rememberInputPicker(busy, src, message)
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val out = result.value
        if (uri != null && out != null) busy.run(context.getString(R.string.working), onError, LockScreenSave(context, out, uri, toast, onLocked, userPw))
    }
    ToolScreen(stringResource(R.string.tl_lock), onBack, busy, message.value) {
        ToolInputCard(src.value) { pick.launch(arrayOf("application/pdf")) }
        val s = src.value
        if (s != null && !s.encrypted) {
            NoticeBox(stringResource(R.string.tl_lock_hint))
            PasswordField(userPw.value, { userPw.value = it }, stringResource(R.string.tl_open_password))
            PasswordField(repeat.value, { repeat.value = it }, stringResource(R.string.tl_password_repeat))
            val mismatch = repeat.value.isNotEmpty() && repeat.value != userPw.value
            if (mismatch) Text(stringResource(R.string.tl_pw_mismatch), color = MaterialTheme.colorScheme.error)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.tl_restrict), Modifier.weight(1f))
                Switch(restrict.value, { restrict.value = it })
            }
            if (restrict.value) {
                PasswordField(ownerPw.value, { ownerPw.value = it }, stringResource(R.string.tl_owner_password))
                Text(stringResource(R.string.tl_owner_hint), style = MaterialTheme.typography.bodySmall)
                SectionTitle(stringResource(R.string.tl_permissions))
                PermissionRow(R.string.tl_allow_print, allowPrint)
                PermissionRow(R.string.tl_allow_copy, allowCopy)
                PermissionRow(R.string.tl_allow_modify, allowModify)
            }
            Button(
                onClick = {
                    busy.run(context.getString(R.string.working), onError,
                        LockScreenProtect(context, s, restrict, ownerPw, userPw, allowPrint, allowCopy, allowModify, result, save))
                },
                enabled = userPw.value.isNotEmpty() && repeat.value == userPw.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.tl_lock_do)) }
        }
    }
}

@Composable
private fun PermissionRow(label: Int, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, { state.value = it })
        Text(stringResource(label))
    }
}
