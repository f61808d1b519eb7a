package de.zenvozo.pdf.templates

import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Text button of the customers dialog that dismisses it.
internal fun customersDialogCloseButton(
	onDismiss: () -> Unit,
): @Composable () -> Unit = {
	TextButton(
		onClick = onDismiss,
		content = { Text(stringResource(R.string.close)) },
	)
}
