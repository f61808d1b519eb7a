/*
 * Renders the signature section inside a column: a status line, a preview when the status is
 * approved, an explanation, then the action buttons. It keeps no state of its own. The buttons
 * only set the caller's draw and confirmDelete flags to true, so the caller must show the drawing
 * or confirm UI and reset those flags. Both buttons are disabled while working is true, so no
 * second request can be started from this section while one is running.
 */
package de.zenvozo.pdf.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.company.CompanyStore
import de.zenvozo.pdf.ui.Uca

/**
 * Section body: current status line (plus a preview of the approved
 * signature), the explanation, then Upload / Delete actions.
 */
@Composable
internal fun ColumnScope.SignatureSectionContent(
    status: String,
    d: CompanyData,
    working: Boolean,
    draw: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // Only the three known strings get their own text. "none" and any unexpected value fall back
    // to the no-signature text.
    val statusText = when (status) {
        "pending" -> stringResource(R.string.co_sig_pending)
        "approved" -> stringResource(R.string.co_sig_approved)
        "rejected" -> stringResource(R.string.co_sig_rejected)
        else -> stringResource(R.string.co_sig_none)
    }
    // Only the approved status uses the Uca.Ok color; every other status uses the normal onSurface
    // color.
    Text(
        statusText,
        style = MaterialTheme.typography.bodyMedium,
        color = if (status == "approved") Uca.Ok else MaterialTheme.colorScheme.onSurface,
    )

    // Approved signature preview, re-keyed by signature version and etag so a
    // newer signature never keeps showing the old one.
    if (status == "approved") {
        // Recompositions reuse the cached bitmap until a key changes. For example, if
        // signatureVersion goes from 2 to 3, the block runs again and fetches a fresh
        // approvedSignature().
        val approvedSig = remember(d.employee.signatureVersion, d.etag) {
            CompanyStore.approvedSignature()
        }
        // approvedSignature() may return null even when the status is approved. In that case both
        // the spacer and the preview are skipped.
        if (approvedSig != null) {
            Spacer(Modifier.height(8.dp))
            // Modifier order matters here. The clip rounds the white background, and the padding
            // applied after it insets the bitmap from the white edge. Fit scaling keeps the whole
            // signature visible within the 90dp height cap.
            Image(
                bitmap = approvedSig.asImageBitmap(),
                contentDescription = stringResource(R.string.co_signature),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 90.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .padding(8.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }

    Spacer(Modifier.height(6.dp))
    Text(
        stringResource(R.string.co_sig_explain),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(Modifier.height(12.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This button only sets the draw flag; it does not upload anything itself.
        Button(
            onClick = { draw.value = true },
            enabled = !working,
        ) {
            Text(stringResource(R.string.co_sig_draw))
        }
        // Delete is offered for every status except "none", including pending, rejected and
        // unknown values. It only raises the confirmDelete flag rather than deleting directly.
        if (status != "none") {
            OutlinedButton(
                onClick = { confirmDelete.value = true },
                enabled = !working,
            ) { Text(stringResource(R.string.delete)) }
        }
    }
}
