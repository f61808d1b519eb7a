/*
 * Margin presets in PDF points: 18 pt is a quarter inch.
 */
package de.zenvozo.pdf.scan

enum class Margin(val pt: Double) { NONE(0.0), SMALL(18.0), LARGE(42.0) }
