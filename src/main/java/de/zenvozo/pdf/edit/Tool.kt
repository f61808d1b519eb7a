/*
 * Editor tools; draws marks Pen and Highlighter, shape marks the four shape tools.
 */
package de.zenvozo.pdf.edit

enum class Tool {
    Select, Pen, Highlighter, Line, Arrow, Rect, Ellipse, Note, Eraser, Text, Cover;

    val draws get() = this == Pen || this == Highlighter
    val shape get() = this == Line || this == Arrow || this == Rect || this == Ellipse
}
