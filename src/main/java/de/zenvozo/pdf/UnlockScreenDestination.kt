/*
 * Navigation destination for the unlock tool: it shows UnlockScreen, seeded with the open
 * document's source when asked, and hands each result to openPdfResult together with the shared
 * open-flow state.
 */
package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.tools.UnlockScreen
import de.zenvozo.pdf.ui.Busy
import de.zenvozo.pdf.viewer.Doc
import java.io.File
import kotlin.Pair

@Composable
fun UnlockScreenDestination(
    scope: AnimatedContentScope,
    e: NavBackStackEntry,
    nav: NavHostController,
    busy: Busy, context: Context, toast: (String) -> Unit,
    docState: State<Doc?>,
    afterOpenState: MutableState<AfterOpen>,
    passwordForState: MutableState<Pair<Uri, File>?>,
    shareLinkFileState: MutableState<Pair<File, String>?>,
    wrongPasswordState: MutableState<Boolean>,
) {
    // With src "doc" the open document's source is used rather than its work copy; otherwise, or
    // with no document, the screen gets null.
    val unlockSrc = if (e.arguments?.getString("src") == "doc") docState.value?.source else null
    // Back only pops the stack, while each result goes to openPdfResult along with the password,
    // wrong-password, after-open and share-link states.
    UnlockScreen(
        source = unlockSrc,
        onBack = { nav.popBackStack() },
        onResult = { res ->
            openPdfResult(
                afterOpenState, busy, context, toast,
                passwordForState, nav, shareLinkFileState, wrongPasswordState, res,
            )
        },
    )
}
