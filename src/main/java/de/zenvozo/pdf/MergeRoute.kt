/*
 * Shows the merge tool and sends each picked result URI into openPdfResult. The class keeps no
 * state of its own. It forwards the caller's MutableState holders, the busy tracker and the toast
 * function, so the caller can see whatever openPdfResult sets in that shared state.
 */
package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.tools.MergeScreen
import de.zenvozo.pdf.ui.Busy
import java.io.File

/**
 * Destinazione unione: back + onPicked (apertura del risultato
 * via openPdfResult).
 */
internal class MergeRoute(
    private val nav: NavHostController,
    private val busy: Busy,
    private val context: Context,
    private val toast: (String) -> Unit,
    private val afterOpen: MutableState<AfterOpen>,
    private val passwordFor: MutableState<Pair<Uri, File>?>,
    private val shareLinkFile: MutableState<Pair<File, String>?>,
    private val wrongPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
        // The remember keys are busy, context, toast and nav only. The four state holders are
        // fixed constructor fields of this instance, so the cached lambda still reaches the same
        // holders. The entry argument is not used.
        val onPicked = remember(busy, context, toast, nav) {
            { uri: Uri ->
                openPdfResult(
                    afterOpen = afterOpen,
                    busy = busy,
                    context = context,
                    toast = toast,
                    passwordFor = passwordFor,
                    nav = nav,
                    shareLinkFile = shareLinkFile,
                    wrongPassword = wrongPassword,
                    uri = uri,
                )
            }
        }
        MergeScreen(onBack = onBack, onPicked = onPicked)
    }
}
