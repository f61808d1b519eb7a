/*
 * Reads the query's current text once and passes it, with the page source's page count, to the
 * index search.
 */
package de.zenvozo.pdf.viewer

import androidx.compose.runtime.MutableState
import de.zenvozo.pdf.pdf.SearchHit
import de.zenvozo.pdf.pdf.TextIndex

internal suspend fun searchQuery(
    src: TextIndex,
    indexable: PageSource,
    query: MutableState<String>,
): List<SearchHit> = src.search(query.value, indexable.pageCount)
