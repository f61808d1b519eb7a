/*
 * One recently opened document, stored by Recents as a JSON object.
 */
package de.zenvozo.pdf.core

data class RecentFile(
    val uri: String,
    val name: String,
    val openedAt: Long,
    /** 0 = unknown. */
    val pages: Int = 0,
    /** -1 = unknown. */
    val size: Long = -1L,
)
