/*
 * Orientation choices for output pages: automatic, portrait or landscape.
 */
package de.zenvozo.pdf.scan

enum class PageOrientation { AUTO, PORTRAIT, LANDSCAPE }
