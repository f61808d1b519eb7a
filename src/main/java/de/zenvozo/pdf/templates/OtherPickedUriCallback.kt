/*
 * Wraps the picked-file handling as a Uri callback. It holds the busy flag, context, Compose
 * states and completion callback, and forwards them with the received, possibly null, Uri to
 * handleOtherPickedUri.
 */
package de.zenvozo.pdf.templates

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.zenvozo.pdf.ui.Busy

class OtherPickedUriCallback(
	val busy: Busy,
	val context: Context,
	val fileState: MutableState<ByteArray?>,
	val onDone: (TemplateResult) -> Unit,
	val kind: TemplateKind,
	val progress: State<Float?>,
	val messageState: MutableState<String>,
	val flagState: MutableState<Boolean>,
	val errorState: MutableState<String?>,
) : Function1<Uri?, Unit> {
	override fun invoke(uri: Uri?): Unit {
		return handleOtherPickedUri(
			busy,
			context,
			fileState,
			onDone,
			kind,
			progress,
			messageState,
			flagState,
			errorState,
			uri,
		)
	}
}
