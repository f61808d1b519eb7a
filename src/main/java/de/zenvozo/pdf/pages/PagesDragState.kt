package de.zenvozo.pdf.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// The page grid's drag state: the pointer position and the key of the page being dragged.
internal fun getDragPos(s: MutableState<Offset>): Offset = s.value
internal fun setDragPos(s: MutableState<Offset>, v: Offset) { s.value = v }
internal fun getDragKey(s: MutableState<Long?>): Long? = s.value
internal fun setDragKey(s: MutableState<Long?>, v: Long?) { s.value = v }
