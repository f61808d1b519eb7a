package de.zenvozo.pdf.templates

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

/**
 * Cancel only calls onDismiss, so none of the registry writes that apply performs happen.
 */
@Composable
internal fun NumbersDialogDismissButton(onDismiss: () -> Unit) {
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text(
                        stringResource(R.string.cancel),
                    )
                }
            }
