/*
 * Turns an index-and-item key function into an index-only one that reads each item itself.
 */
package de.zenvozo.pdf.tools

fun indexKey(key: (Int, Any?) -> Any?,
    items: List<*>) = { index: Int -> key(index, items[index]) }
