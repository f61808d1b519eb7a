package de.zenvozo.pdf.edit

/** Art eines geometrischen Elements. */
enum class ShapeKind { Line, Arrow, Rect, Ellipse }
