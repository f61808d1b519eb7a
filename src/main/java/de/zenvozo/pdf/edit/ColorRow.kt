package de.zenvozo.pdf.edit

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import de.zenvozo.pdf.sign.ColorDot

/** A row of colour dots (ARGB ints); the one equal to [selected] is marked. */
@Composable
fun ColorRow(colors: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        for (c in colors) {
            ColorDot(Color(c), selected = c == selected, label = "#%06X".format(c and 0xFFFFFF)) { onSelect(c) }
        }
    }
}
