/*
 * Runs the app shell under Robolectric in three ways. One test boots MainActivity and scrolls the
 * home list to each expected label. One checks how Intent.toIncoming maps intents. ShellRoutesTest
 * builds a NavHost with the real home content and a placeholder for every other route, then clicks
 * home actions or calls goAfterOpen and reads back the route the controller landed on. The states
 * that HomeRouteContent and goAfterOpen change are test fields, so assertions can read and set
 * them; host must run before route, because nav is only assigned during composition.
 */
package de.zenvozo.pdf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.zenvozo.pdf.ui.rememberBusy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app's start and the shell's routing tables. */
@RunWith(RobolectricTestRunner::class)
class AppStartsToHomeTest {
    /**
     * The compositions' coroutines resume on the main thread, as on a device.
     */
    @get:Rule val rule = composeRule<MainActivity>()

    @Test fun homeShowsActionsToolsAndRecents() {
        // Robolectric creates the application class from the manifest, so this checks that the
        // app's own class is in use.
        assertTrue(rule.activity.application is PdfApp)
        listOf("Open PDF", "Scan", "Merge", "Split", "Protect", "PDF to images", "Share link", "No recent files").forEach {
            // performScrollToNode fails when no item carries the text, so scrolling to each label
            // is itself the check that it is shown.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class IncomingTest {
    private val a = Uri.parse("content://x/a")
    /**
     * Two distinct URIs let the multiple-send case show that order is kept.
     */
    private val b = Uri.parse("content://x/b")

    @Test fun intentsMapToIncoming() {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(a, "application/pdf")
        // A view intent with a PDF type maps to OpenPdf of its data URI.
        assertEquals(Incoming.OpenPdf(a), view.toIncoming())
        val image = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, a)
        // A single send reads EXTRA_STREAM into a one-item list.
        assertEquals(Incoming.Images(listOf(a)), image.toIncoming())
        val pdfs = Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b))
        // A multiple send keeps the stream order a, b.
        assertEquals(Incoming.Pdfs(listOf(a, b)), pdfs.toIncoming())
        // A send without a stream, and a plain launch, hand nothing on.
        assertNull(Intent(Intent.ACTION_SEND).setType("image/png").toIncoming())
        assertNull(Intent(Intent.ACTION_MAIN).toIncoming())
    }
}

/** HomeRouteContent and goAfterOpen as AppRoot joins them, on a NavHost whose other routes are placeholders. */
@RunWith(RobolectricTestRunner::class)
class ShellRoutesTest {
    /**
     * A bare ComponentActivity hosts only the graph that host builds.
     */
    @get:Rule val rule = composeRule<ComponentActivity>()
    private lateinit var nav: NavHostController
    private val afterOpen = mutableStateOf(AfterOpen.View)
    /**
     * Starts non-empty with an "old" URI, so the test can see that opening Images clears it.
     */
    private val shared = mutableStateOf(listOf(Uri.parse("content://x/old")))
    private val shareLink = mutableStateOf<Pair<File, String>?>(null)
    /**
     * These patterns must match the routes the shell navigates to; navigating to a route not in
     * the graph throws.
     */
    private val routes = listOf("viewer", "pages", "editor/{page}/{mode}", "merge", "split/{src}", "lock/{src}",
        "unlock/{src}", "pdf2img/{src}", "scan", "images", "templates", "settings")

    private fun host() = rule.setContent {
        nav = rememberNavController()
        val ctx = LocalContext.current
        val busy = rememberBusy()
        // The picker's result is ignored: tests only inspect the intent it starts.
        val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {}
        val pw = remember { mutableStateOf<Pair<Uri, File>?>(null) }
        val wrong = remember { mutableStateOf(false) }
        NavHost(nav, "home") {
            composable("home") {
                // HomeRouteContent returns a composable function, called here with the
                // destination's scope and its back stack entry.
                HomeRouteContent(open, nav, busy, ctx, {}, afterOpen, shared, pw, shareLink, wrong)(this, it)
            }
            routes.forEach { r -> composable(r) { Text("route $r") } }
        }
    }

    /**
     * Fills the current pattern with its arguments, for example "split/{src}" with src "pick"
     * gives "split/pick", and "editor/{page}/{mode}" with 0 and sign gives "editor/0/sign"; it is
     * null when the back stack is empty.
     */
    private fun route() = nav.currentBackStackEntry?.let { e ->
        e.destination.route!!.replace("{src}", e.arguments?.getString("src") ?: "")
            .replace("{page}/{mode}", "${e.arguments?.getString("page")}/${e.arguments?.getString("mode")}")
    }

    @Test fun homeActionsNavigateOrPick() {
        host()
        // Pick-first tools navigate with "pick" as their src argument.
        val expected = mapOf("Merge" to "merge", "Split" to "split/pick", "Protect" to "lock/pick", "Unlock" to "unlock/pick",
            "PDF to images" to "pdf2img/pick", "Templates" to "templates", "Scan" to "scan", "Images to PDF" to "images")
        expected.forEach { (label, r) ->
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
            rule.onNodeWithText(label).performClick()
            // The label is the failure message; popping back to home means each label is clicked
            // from home.
            rule.runOnIdle { assertEquals(label, r, route()); nav.popBackStack() }
        }
        // Images starts empty, not with images shared earlier.
        assertEquals(emptyList<Uri>(), shared.value)
        // Pick-first actions launch the PDF picker and remember where to land.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sign"))
        // Sign is not in the map because it starts the picker instead of navigating.
        rule.onNodeWithText("Sign").performClick()
        rule.runOnIdle {
            assertEquals(AfterOpen.Sign, afterOpen.value)
            // Robolectric records started activities, and nextStartedActivity takes the next one
            // off that record.
            val started = shadowOf(rule.activity as Activity).nextStartedActivity
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
            // OpenDocument puts its MIME types in EXTRA_MIME_TYPES; single fails unless exactly
            // one type is given.
            assertEquals("application/pdf", started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        }
    }

    @Test fun afterOpenLandsOnViewerThenTool() {
        host()
        // ShareLink lands on the viewer, like View; the editor modes open on page 0.
        val cases = mapOf(AfterOpen.View to "viewer", AfterOpen.ShareLink to "viewer", AfterOpen.Pages to "pages",
            AfterOpen.Sign to "editor/0/sign", AfterOpen.Stamp to "editor/0/stamp", AfterOpen.Text to "editor/0/text")
        cases.forEach { (mode, r) ->
            rule.runOnIdle { afterOpen.value = mode; goAfterOpen(nav, afterOpen, shareLink) }
            rule.runOnIdle {
                assertEquals(r, route())
                // Home stays below the viewer, and the mode is reset for the next open.
                val stack = nav.currentBackStack.value.mapNotNull { it.destination.route }
                assertEquals(listOf("home", "viewer"), stack.take(2))
                // The cases run one after another without popping, so these sizes, 2 for the
                // viewer and 3 for a tool, also check that each call leaves only home below.
                assertEquals(if (r == "viewer") 2 else 3, stack.size)
                assertEquals(AfterOpen.View, afterOpen.value)
            }
        }
    }
}
