/*
 * Apply button for the numbers dialog: on click it writes each row's prefix and requested next
 * counter into the registry and gathers localized error messages along the way. The dialog is
 * dismissed only when no row produced an error; otherwise the messages go into errorState and the
 * dialog stays open.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import java.io.IOException
import kotlin.text.toLongOrNull

@Composable
internal fun NumbersDialogApplyButton(
    rows: List<NumberRow>,
    context: Context,
    registry: NumberRegistry,
    onDismiss: () -> Unit,
    errorState: MutableState<String?>,
) {
    // Every row is processed even after an earlier one fails, so one click reports all problems at
    // once.
    val save = {
        val errors = mutableListOf<String>()
        for (row in rows) {
            val name = context.getString(kindTitle(row.kind))
            try {
                // An INVALID or DUPLICATE prefix only records a message; the row's counter below
                // is still processed.
                when (registry.setPrefix(row.kind, row.prefix)) {
                    NumberRegistry.PrefixResult.INVALID -> {
                        errors
                            .add(context.getString(R.string.tpl_numbers_err_prefix, name))
                    }
                    NumberRegistry.PrefixResult.DUPLICATE -> {
                        errors
                            .add(context.getString(R.string.tpl_numbers_err_duplicate, name))
                    }
                    NumberRegistry.PrefixResult.OK -> {}
                }
                val sequence = registry.sequence(row.kind)
                // Blank or non-numeric text yields null and leaves the counter alone, and an
                // unchanged value skips setNext.
                val requested = row.next.toLongOrNull()
                if (requested != null && requested != sequence.nextCounter()) {
                    // When setNext refuses the value, the message cites the counter still in
                    // force, e.g. current 42 and requested 10 reports 42.
                    if (!sequence.setNext(requested)) {
                        errors
                            .add(
                                context.getString(
                                    R.string.tpl_numbers_err_down,
                                    name,
                                    sequence.nextCounter(),
                                ),
                            )
                        // Resets the field to the registry's counter so the row shows what was
                        // actually kept.
                        row.next = sequence.nextCounter().toString()
                    }
                }
            } catch (e: IOException) {
                errors.add(context.getString(R.string.tpl_err_number_not_saved))
            }
        }
        if (errors.isEmpty()) {
            onDismiss()
        } else {
            errorState.value = errors.joinToString("\n")
        }
    }
    TextButton(
        onClick = save,
    ) {
        Text(
            stringResource(R.string.apply),
        )
    }
}
