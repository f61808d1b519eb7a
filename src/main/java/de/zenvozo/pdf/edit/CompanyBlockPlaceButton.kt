/*
 * Places a rendered company block into the editor. On click, a coroutine started in the given
 * scope loads the approved signature, and the stamp only for employees allowed to stamp. It
 * renders the block on the IO dispatcher, then returns to the caller's context to pass the bitmap
 * to onPlace or call onDismiss.
 */
package de.zenvozo.pdf.edit

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.company.Employee
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Offers a button (only when there is no blocking reason) that renders the
 *  company block off the main thread and hands it to the editor for placement,
 *  or dismisses the dialog when no approved signature is available. */
internal class CompanyBlockPlaceButton(
    private val reason: String?, private val scope: CoroutineScope,
    private val employee: Employee, private val context: Context,
    private val data: CompanyData, private val onPlace: (Bitmap) -> Unit,
    private val onDismiss: () -> Unit, private val placeState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // A non-null reason composes nothing, so no click can start rendering.
        if (reason == null) {
            val onClick: () -> Unit = remember(scope, employee, context, data, onPlace, onDismiss) {
                {
                    scope.launch {
                        val bmp = withContext(Dispatchers.IO) {
                            // Without an approved signature the IO block yields null, which routes
                            // to onDismiss instead of onPlace.
                            val sig = CompanyStore.approvedSignature() ?: return@withContext null
                            // The value of placeState is read when the job runs, not when the
                            // lambda was remembered.
                            CompanyBlock.render(
                                context, data,
                                if (employee.mayStamp) CompanyStore.stamp() else null, sig,
                                placeState.value
                            )
                        }
                        if (bmp != null) onPlace(bmp) else onDismiss()
                    }
                }
            }
            TextButton(onClick = onClick) { Text(stringResource(R.string.ed_place)) }
        }
    }
}
