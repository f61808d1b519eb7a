package de.zenvozo.pdf.templates

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Text button of the customers dialog that dismisses it.
internal fun customersDialogContent(
	onDismiss: () -> Unit,
): @Composable () -> Unit = {
	TextButton(
		onClick = onDismiss,
		content = `ComposableSingletons$TemplatesScreenKt`.`lambda-18`,
	)
}
