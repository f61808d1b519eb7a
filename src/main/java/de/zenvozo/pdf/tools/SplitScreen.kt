package de.zenvozo.pdf.tools

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import de.zenvozo.pdf.R
import de.zenvozo.pdf.pdf.PageRanges
import de.zenvozo.pdf.ui.SectionTitle
import de.zenvozo.pdf.ui.rememberBusy
import de.zenvozo.pdf.ui.userMessage

/** Split: page groups from ranges, every N pages or every page, one PDF each into a picked folder. */
@Composable
fun SplitScreen(input: ToolInput?, onBack: () -> Unit) {
    val context = LocalContext.current
    val busy = rememberBusy()
    val src = remember(input) { mutableStateOf(input) }
    val message = remember { mutableStateOf<String?>(null) }
    val mode = remember { mutableIntStateOf(0) }
    val ranges = remember { mutableStateOf("") }
    val n = remember { mutableStateOf("2") }
    val groups = remember { mutableStateOf<List<List<Int>>>(emptyList()) }
    val pick = rememberInputPicker(busy, src, message)
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        val s = src.value
        if (tree != null && s != null) busy.run(context.getString(R.string.tl_splitting), {
            message.value = context.getString(R.string.err_generic, it.userMessage())
        }) {
            val count = splitInto(context, s, groups.value, tree)
            message.value = context.getString(R.string.tl_split_saved, count)
        }
    }
    ToolScreen(stringResource(R.string.tl_split), onBack, busy, message.value) {
        ToolInputCard(src.value) { pick.launch(arrayOf("application/pdf")) }
        val s = src.value
        if (s != null) {
            SectionTitle(stringResource(R.string.tl_split_how))
            listOf(R.string.tl_split_ranges, R.string.tl_split_n, R.string.tl_split_each).forEachIndexed { i, label ->
                Row(
                    Modifier.fillMaxWidth().selectable(mode.intValue == i, onClick = { mode.intValue = i }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = mode.intValue == i, onClick = { mode.intValue = i })
                    Text(stringResource(label))
                }
            }
            when (mode.intValue) {
                0 -> OutlinedTextField(ranges.value, { ranges.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.tl_ranges_label)) }, singleLine = true)
                1 -> OutlinedTextField(n.value, { n.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.tl_n_label)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            Text(stringResource(R.string.tl_split_folder_hint), style = MaterialTheme.typography.bodySmall)
            Button(onClick = {
                // Input is checked before the folder picker opens, so bad input never asks for a folder.
                val g = splitGroups(mode.intValue, ranges.value, n.value, s.pages)
                if (g == null) message.value = context.getString(if (mode.intValue == 0) R.string.tl_bad_ranges else R.string.tl_bad_n)
                else { message.value = null; groups.value = g; folder.launch(null) }
            }, modifier = Modifier.fillMaxWidth(), enabled = !s.encrypted) { Text(stringResource(R.string.tl_split_do)) }
        }
    }
}

/** The page groups for the chosen mode (0 ranges, 1 every N pages, 2 every page); null for bad input. */
internal fun splitGroups(mode: Int, ranges: String, n: String, pages: Int): List<List<Int>>? = when (mode) {
    0 -> try { PageRanges.parseGroups(ranges, pages) } catch (_: PageRanges.ParseException) { null }
    1 -> n.trim().toIntOrNull()?.takeIf { it >= 1 }?.let { PageRanges.everyN(it, pages) }
    else -> PageRanges.everyN(1, pages)
}
