/*
 * A page's width and height as floats.
 */
package de.zenvozo.pdf.viewer

data class PageSize(val w: Float, val h: Float)
