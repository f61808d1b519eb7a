/*
 * Navigation destination that shows the PDF-to-images screen and pops the back stack on back.
 */
package de.zenvozo.pdf

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zenvozo.pdf.tools.images.PdfToImagesScreen
import de.zenvozo.pdf.viewer.Doc

@Composable
fun PdfToImagesDestination(
    scope: AnimatedContentScope,
    e: NavBackStackEntry,
    nav: NavHostController,
    docState: State<Doc?>,
) {
    // Only a src argument of "doc" passes the current work file as a file Uri; any other or
    // missing value, or no open document, gives a null source.
    PdfToImagesScreen(
        source = if (e.arguments?.getString("src") == "doc") docState.value?.work?.let(Uri::fromFile) else null,
        onBack = { nav.popBackStack() },
    )
}
