package de.zenvozo.pdf.edit

import de.zenvozo.pdf.pdf.TextLine

/** Alles, was über ein Icon einen Popup öffnet. */
sealed class Pop {
    /** Logo einfügen. */
    data object Logo : Pop()
    /**
     * Popups without parameters are data objects: one shared instance each, with equality and
     * toString, so they can be compared directly.
     */
    data object Company : Pop()

    /** Signatur. */
    data object Signature : Pop()

    /** Stempel. */
    data object Stamp : Pop()

    /** Seite auflösen. */
    data object Flatten : Pop()

    data object SaveMode : Pop()

    /**
     * Adding a subclass breaks every exhaustive when over Pop until it handles the new case.
     */
    data object Discard : Pop()

    /** Bereich abdecken; `line` ist die betroffene Textzeile (falls vorhanden), `bg` die Hintergrundfarbe. */
    data class Cover(val rect: RectN, val line: TextLine?, val bg: Int) : Pop()

    /** Vorhandenen Text auf der Seite bearbeiten. */
    data class TextEdit(val item: TextItem) : Pop()

    /** Neuen Text im Bereich `rect` auf der Seite hinzufügen. */
    data class TextNew(val rect: RectN) : Pop()

    /** Notiz an einem Punkt (u, v); `existing` ist eine bereits gesetzte Notiz oder null. */
    data class Note(val existing: NoteItem?, val u: Float, val v: Float) : Pop()
}
