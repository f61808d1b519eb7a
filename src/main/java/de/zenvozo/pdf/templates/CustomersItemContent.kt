/*
 * Builds each row of the customers list from the party at the given index. The row shows the name,
 * an optional address line and a delete icon. Row taps go to onPick and icon taps go to onForget.
 */
package de.zenvozo.pdf.templates

import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The returned lambda fits items(count); an index outside items makes get throw.
 */
fun customersItemContent(
	items: List<Party>,
	onPick: Function1<Party, Unit>,
	onForget: Function1<Party, Unit>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
	val party = items.get(index)
	Row(
		modifier = Modifier.fillMaxWidth()
			.clickable(onClick = { onPick.invoke(party) })
			.padding(vertical = 8.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// Weight 1 gives the text the spare width, pushing the icon to the right edge.
		Column(modifier = Modifier.weight(1f)) {
			Text(party.name, style = MaterialTheme.typography.bodyLarge)
			// Street, then zip and city, skipping blank parts.
			val address = listOf(
				party.street,
				listOf(party.zip, party.city).filter { it.isNotBlank() }.joinToString(" "),
			).filter { it.isNotBlank() }.joinToString(", ")
			// Street "Main St 1", zip "12345" and a blank city give "Main St 1, 12345"; if all
			// three are blank the result is empty and no line is drawn.
			if (address.isNotBlank()) {
				Text(
					address,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodySmall,
				)
			}
		}
		IconButton(
			onClick = { onForget.invoke(party) },
			content = { Icon(Icons.Outlined.Delete, stringResource(R.string.remove)) },
		)
	}
}
