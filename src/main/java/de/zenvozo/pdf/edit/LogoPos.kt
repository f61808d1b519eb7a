package de.zenvozo.pdf.edit

/** Where a logo is placed on the page. */
enum class LogoPos { TopLeft, TopRight, BottomCenter, Watermark }
