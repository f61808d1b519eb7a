/*
 * Shows the body of the customers dialog. With no parties it shows only the empty message.
 * Otherwise it shows a height-capped lazy list whose rows come from customersItemContent, keyed by
 * each party's key.
 */
package de.zenvozo.pdf.templates

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R

/** The body shown inside the customers dialog; the surrounding chrome lives in [CustomersDialog]. */
@Composable
internal fun CustomersDialogContent(
    customers: List<Party>,
    onPick: (Party) -> Unit,
    onForget: (Party) -> Unit,
) {
    // An empty list leaves nothing to pick or forget, so only the message is drawn.
    if (customers.isEmpty()) {
        Text(
            stringResource(R.string.tpl_no_customers),
        )
    } else {
        // The 420 dp cap keeps a long list scrolling inside the dialog instead of growing without
        // limit.
        LazyColumn(
            modifier = Modifier.heightIn(max = 420.dp),
        ) {
            // Compose rejects duplicate keys, so Party.key must be unique within the list.
            items(
                count = customers.size,
                key = { customers[it].key },
                itemContent = customersItemContent(customers, onPick, onForget),
            )
        }
    }
}
