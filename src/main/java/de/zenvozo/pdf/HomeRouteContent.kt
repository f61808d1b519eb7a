/*
 * Maps each home action either to a document pick through the open-document launcher, tagged with
 * an AfterOpen step, or to navigation to a fixed route. Recent files are opened directly with the
 * shared state holders that the other route contents also pass on.
 */
package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.core.RecentFile
import de.zenvozo.pdf.ui.Busy
import java.io.File

internal class HomeRouteContent(
    private val openDoc: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val nav: NavHostController,
    private val busy: Busy,
    private val context: Context,
    private val toast: (String) -> Unit,
    private val afterOpen: MutableState<AfterOpen>,
    private val sharedImages: MutableState<List<Uri>>,
    private val passwordFor: MutableState<Pair<Uri, File>?>,
    private val shareLinkFile: MutableState<Pair<File, String>?>,
    private val wrongPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on openDoc and nav, so the lambda is rebuilt only when one of them changes. The
        // afterOpen and sharedImages holders are read through the class properties when an action
        // fires.
        val onAction: (HomeAction) -> Unit = remember(openDoc, nav) {
            { a: HomeAction ->
                when (a) {
                    // The picking actions differ only in the AfterOpen value they hand to
                    // appRootPickAndOpen along with the afterOpen holder. For example, Pages
                    // passes AfterOpen.Pages.
                    HomeAction.Open -> appRootPickAndOpen(openDoc, afterOpen, AfterOpen.View)
                    HomeAction.Scan -> nav.navigate("scan")
                    HomeAction.Images -> {
                        // The images route passes sharedImages.value straight to
                        // ImagesToPdfScreen. Clearing the list here keeps images left from an
                        // earlier share from being handed to that screen again.
                        sharedImages.value = emptyList()
                        nav.navigate("images")
                    }
                    HomeAction.Template -> nav.navigate("templates")
                    HomeAction.Merge -> nav.navigate("merge")
                    HomeAction.Split -> nav.navigate("split/pick")
                    HomeAction.Pages -> appRootPickAndOpen(openDoc, afterOpen, AfterOpen.Pages)
                    HomeAction.Sign -> appRootPickAndOpen(openDoc, afterOpen, AfterOpen.Sign)
                    HomeAction.Stamp -> appRootPickAndOpen(openDoc, afterOpen, AfterOpen.Stamp)
                    HomeAction.AddText -> appRootPickAndOpen(openDoc, afterOpen, AfterOpen.Text)
                    HomeAction.Lock -> nav.navigate("lock/pick")
                    HomeAction.Unlock -> nav.navigate("unlock/pick")
                    HomeAction.ToImages -> nav.navigate("pdf2img/pick")
                    HomeAction.ShareLink -> appRootPickAndOpen(openDoc, afterOpen, AfterOpen.ShareLink)
                    HomeAction.Settings -> nav.navigate("settings")
                }
            }
        }
        // A recent file is always opened in the viewer.
        val onRecent: (RecentFile) -> Unit = remember(busy, context, toast, nav) {
            { r: RecentFile ->
                afterOpen.value = AfterOpen.View
                // afterOpen is set to View first, so no step set by an earlier pick is passed on
                // with this open. The stored uri string is parsed back into a Uri.
                appRootOpenUri(busy, context, toast, passwordFor, nav, afterOpen, shareLinkFile, wrongPassword, Uri.parse(r.uri))
            }
        }
        HomeScreen(onAction, onRecent) { HomeBanners() }
    }
}
