package de.zenvozo.pdf.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.UcaCard
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.rememberToast
import de.zenvozo.pdf.ui.userMessage
import java.io.File

/** Merge: an ordered list of PDFs is written into one file, saved where the user picks and opened. */
@Composable
fun MergeScreen(onBack: () -> Unit, onPicked: (Uri) -> Unit) {
    val context = LocalContext.current
    val busy = rememberBusy()
    val toast = rememberToast()
    val files = remember { mutableStateListOf<ToolInput>() }
    val result = remember { mutableStateOf<File?>(null) }
    val onError = { t: Throwable -> toast(context.getString(R.string.err_generic, t.userMessage())) }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val out = result.value
        if (uri != null && out != null) busy.run(context.getString(R.string.working), onError) { saveAndOpen(context, out, uri, onPicked) }
    }
    val add = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) busy.run(context.getString(R.string.working), onError) {
            uris.forEach { LoadAndPickInput(context, it) { input -> files.add(input) }(this) }
        }
    }
    // Encrypted files stay in the list, marked, but are left out of the merge.
    val usable = files.filter { !it.encrypted }
    ToolScreen(stringResource(R.string.tl_merge), onBack, busy, null) {
        NoticeBox(stringResource(R.string.tl_merge_hint))
        if (files.isNotEmpty()) UcaCard(Modifier.fillMaxWidth()) {
            files.forEachIndexed { i, f -> MergeFileRow(i, files, f) }
        }
        OutlinedButton(onClick = { add.launch(arrayOf("application/pdf")) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.tl_add_pdfs))
        }
        Button(
            onClick = {
                busy.run(context.getString(R.string.tl_merging), onError) {
                    mergeFiles(this, context, usable.map { it.file }, result, save)
                }
            },
            enabled = usable.size >= 2,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.tl_merge_do)) }
    }
}
