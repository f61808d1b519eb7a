package de.zenvozo.pdf.templates

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

/**
 * Close only calls onDismiss and writes nothing to the registry.
 */
@Composable
internal fun NumbersDialogCloseButton(onDismiss: () -> Unit) {
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text(
                        stringResource(R.string.close),
                    )
                }
            }
