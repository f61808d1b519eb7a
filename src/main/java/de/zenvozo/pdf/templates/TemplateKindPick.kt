package de.zenvozo.pdf.templates

/** Click action of a kind tile: passes [kind] to [onPick]. */
internal fun kindPickAction(onPick: (TemplateKind) -> Unit, kind: TemplateKind): () -> Unit = { onPick(kind) }
