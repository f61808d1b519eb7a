/*
 * Immutable thread summary of string fields plus an Int unread count, compared field by field as a
 * data class.
 */
package de.zenvozo.pdf.net

data class ThreadSummary(val id: String, val kind: String, val title: String, val status: String, val updatedAt: String, val unread: Int)
