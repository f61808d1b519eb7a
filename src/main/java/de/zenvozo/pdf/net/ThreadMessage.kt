/*
 * Immutable value for one message: an admin flag, plus author, body and at strings, compared field
 * by field.
 */
package de.zenvozo.pdf.net

data class ThreadMessage(val fromAdmin: Boolean, val author: String, val body: String, val at: String)
