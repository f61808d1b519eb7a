package de.zenvozo.pdf.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.net.openUrl
import de.zenvozo.pdf.ui.UcaCard
import de.zenvozo.pdf.ui.UcaScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each entry's last positional file argument names an asset under licenses/, and several entries
 * share apache-2.0.txt. Only the PdfBox entry passes a sixth argument, its notice text.
 */
val LICENCES: List<LicenceInfo> = listOf(
    LicenceInfo("AndroidX / Jetpack Compose", "Apache License 2.0", "Copyright The Android Open Source Project",
        "https://developer.android.com/jetpack/androidx", "apache-2.0.txt"),
    LicenceInfo("CameraX", "Apache License 2.0", "Copyright The Android Open Source Project",
        "https://developer.android.com/training/camerax", "apache-2.0.txt"),
    LicenceInfo("Kotlin + kotlinx.coroutines", "Apache License 2.0",
        "Copyright JetBrains s.r.o. and Kotlin Programming Language contributors",
        "https://github.com/Kotlin/kotlinx.coroutines", "apache-2.0.txt"),
    LicenceInfo("PdfBox-Android (includes Apache PDFBox)", "Apache License 2.0",
        "Copyright Tom Roush and contributors; Apache PDFBox Copyright The Apache Software Foundation",
        "https://github.com/TomRoush/PdfBox-Android", "apache-2.0.txt",
        "Apache PDFBox\nCopyright 2014 The Apache Software Foundation\n\nThis product includes software developed at\nThe Apache Software Foundation (http://www.apache.org/)."),
    LicenceInfo("Bouncy Castle (bcprov, bcpkix)", "Bouncy Castle Licence (MIT)",
        "Copyright (c) 2000-2024 The Legion of the Bouncy Castle Inc. (https://www.bouncycastle.org)",
        "https://www.bouncycastle.org/licence.html", "bouncycastle.txt"),
    LicenceInfo("OpenCV 4.10", "Apache License 2.0",
        "Copyright (C) 2000-2024, OpenCV team and contributors", "https://opencv.org", "apache-2.0.txt"),
    LicenceInfo("OkHttp / Okio", "Apache License 2.0", "Copyright Square, Inc.",
        "https://square.github.io/okhttp/", "apache-2.0.txt"),
    LicenceInfo("Noto Sans", "SIL Open Font License 1.1",
        "Copyright 2022 The Noto Project Authors (https://github.com/notofonts/latin-greek-cyrillic)",
        "https://fonts.google.com/noto/specimen/Noto+Sans", "ofl-1.1.txt"),
    LicenceInfo("Inter", "SIL Open Font License 1.1",
        "Copyright (c) 2016 The Inter Project Authors (https://github.com/rsms/inter)", "https://rsms.me/inter/",
        "ofl-1.1.txt"),
)

@Composable
fun LicencesScreen(onBack: () -> Unit) {
    // Captured once here because the click lambdas below run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Holds the name of the one expanded card, or null when all are collapsed, so at most one
    // licence text is shown at a time.
    var openName by remember { mutableStateOf<String?>(null) }
    UcaScreen(stringResource(R.string.set_licences), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { }
            // Names serve as item keys, and LazyColumn rejects duplicate keys, so every name in
            // LICENCES must stay unique.
            items(LICENCES, key = { it.name }) { l ->
                val open = openName == l.name
                UcaCard(Modifier.fillMaxWidth()) {
                    Text(l.name, style = MaterialTheme.typography.titleSmall)
                    Text(l.licence, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                    Text(l.copyright, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton(onClick = { openUrl(context, l.url) }) {
                        Text(l.url, style = MaterialTheme.typography.bodySmall)
                    }
                    // Uses isNotBlank, so an entry whose notice is empty or only whitespace shows
                    // no notice block and no spacer.
                    if (l.notice.isNotBlank()) {
                        Text(l.notice, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.height(4.dp))
                    }
                    // Toggles the card. If Inter is open and the user taps CameraX's button,
                    // openName becomes "CameraX" and Inter collapses. Tapping CameraX again sets
                    // openName to null.
                    TextButton(onClick = { openName = if (open) null else l.name }) {
                        Text(stringResource(if (open) R.string.set_lic_hide else R.string.set_lic_show))
                    }
                    // Because LicenceText enters composition only while its card is open, its file
                    // is read each time the card is expanded.
                    if (open) LicenceText(l.file)
                }
            }
        }
    }
}

/** Der komplette Lizenztext, frisch aus dem Asset-Ordner (bundled, kein Netz). */
@Composable
private fun LicenceText(file: String) {
    val context = LocalContext.current
    // Keyed on file, so the read restarts if the file changes. It shows an empty text until the
    // read finishes.
    val text by produceState(initialValue = "", file) {
        // The asset read runs on the IO dispatcher to keep disk access off the main thread. A
        // missing file or read error is caught by runCatching and yields an empty string instead
        // of crashing.
        value = withContext(Dispatchers.IO) {
            runCatching { context.assets.open("licenses/$file").bufferedReader().use { it.readText() } }
                .getOrDefault("")
        }
    }
    // Monospace keeps the plain-text licence layout, such as indented clauses, aligned.
    Text(text, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
}
