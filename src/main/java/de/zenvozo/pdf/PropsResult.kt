package de.zenvozo.pdf

// handleTool: reicht Dokumentinfo und Anhänge als Paar an props weiter
internal fun propsResult(props: (Pair<List<String>, List<String>>) -> Unit,
    info: List<String>, att: List<String>) {
    // The pair holds document info first and attachments second.
    props(info to att)
}
