/*
 * Robolectric tests of core rules: the Busy runner's one-job-at-a-time behaviour, cancellation and
 * error reporting, Prefs defaults and the install id, the Recents list, and Saf's file name
 * helpers. The Busy test runs real coroutines on Dispatchers.Default and waits by polling active,
 * so its steps depend on the order of its calls.
 */
package de.zenvozo.pdf

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Recents
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.ui.Busy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Polls every 5 ms until the runner is no longer active.
     */
    private fun Busy.awaitIdle() = runBlocking { withTimeout(5000) { while (active) Thread.sleep(5) } }

    @Test fun busyRunsOneAtATimeAndReportsErrors() {
        val busy = Busy(CoroutineScope(SupervisorJob() + Dispatchers.Default))
        val gate = CompletableDeferred<Unit>()
        var second = false
        busy.run("first") { gate.await() }
        // Sent while the first run is still going, so it is dropped: the label stays first and
        // second never becomes true.
        busy.run("second") { second = true }
        assertEquals("first", busy.label)
        busy.step(3, 4); assertEquals(0.75f, busy.progress)
        // A zero total gives -1 rather than dividing by zero, while 3 of 4 gives 0.75.
        busy.step(1, 0); assertEquals(-1f, busy.progress)
        gate.complete(Unit); busy.awaitIdle()
        assertFalse(second)
        var error: Throwable? = null
        // error("boom") throws, and its message reaches the handler passed to run.
        busy.run("fails", { error = it }) { error("boom") }
        busy.awaitIdle()
        assertEquals("boom", error?.message)
        // Cancel frees the runner at once and a cancelled block reports no error.
        error = null
        busy.run("long", { error = it }) { CompletableDeferred<Unit>().await() }
        busy.cancel()
        assertFalse(busy.active)
        assertEquals(null, error)
        // A cancelled run that ends only after the next one started leaves that one active.
        val late = CompletableDeferred<Unit>(); val next = CompletableDeferred<Unit>()
        // NonCancellable keeps this block alive after cancel until late completes, which happens
        // only after new has started; the finished old run must not clear active.
        busy.run("old") { withContext(NonCancellable) { late.await() } }
        busy.cancel()
        busy.run("new") { next.await() }
        late.complete(Unit); Thread.sleep(200)
        assertTrue(busy.active)
        next.complete(Unit); busy.awaitIdle()
    }

    @Test fun prefsDefaultsAndInstallId() {
        assertEquals("dark", Prefs.theme)
        assertEquals("", Prefs.language)
        assertEquals("enhance", Prefs.scanFilter)
        assertEquals("a4", Prefs.scanPageSize)
        assertEquals(85, Prefs.scanJpegQuality)
        assertEquals("annotations", Prefs.annotationSaveMode)
        assertFalse(Prefs.integritySeal)
        val id = Prefs.getInstallId()
        // 43 characters drawn from letters, digits, underscore and hyphen, the same on repeated
        // calls until a reset.
        assertEquals(43, id.length)
        assertTrue(id.matches(Regex("[A-Za-z0-9_-]+")))
        assertEquals(id, Prefs.getInstallId())
        Prefs.resetInstallId()
        assertNotEquals(id, Prefs.getInstallId())
        Prefs.defaultFolder = "content://tree/x"
        Prefs.defaultFolder = null
        // Setting null removes the key instead of storing an empty value.
        assertFalse(Prefs.raw.contains("defaultFolder"))
    }

    @Test fun recentsNewestFirstDedupedCapped() {
        Recents.clear(ctx)
        // Only content URIs are kept; this file URI leaves the list empty.
        Recents.add(ctx, Uri.parse("file:///sdcard/x.pdf"), "x.pdf")
        assertTrue(Recents.items.value.isEmpty())
        (1..42).forEach { Recents.add(ctx, Uri.parse("content://docs/$it"), "$it.pdf", it) }
        Recents.add(ctx, Uri.parse("content://docs/5"), "5.pdf", 5)
        val items = Recents.items.value
        // There are 42 adds against a cap of 40; re-adding docs/5 moves it to the front without a
        // duplicate.
        assertEquals(40, items.size)
        assertEquals(listOf("content://docs/5", "content://docs/42", "content://docs/41"), items.take(3).map { it.uri })
        assertEquals(1, items.count { it.uri == "content://docs/5" })
        // The stored JSON round-trips.
        val stored = Prefs.getString("recents")!!
        assertTrue(stored.contains("\"pages\":42"))
        Recents.remove(ctx, "content://docs/5")
        assertEquals("content://docs/42", Recents.items.value.first().uri)
    }

    @Test fun fileNameRules() {
        assertEquals("scan_signed.pdf", Saf.withSuffix("scan.pdf", "_signed"))
        assertEquals("report_1.png", Saf.withSuffix("report", "_1", "png"))
        // The last extension is dropped and pdf is used by default, while a name without one, as
        // on the line above, gets the given extension.
        assertEquals("a.b_x.pdf", Saf.withSuffix("a.b.jpg", "_x"))
        assertEquals("a_b_c_.pdf", Saf.safeFileName("a/b:c?.pdf"))
        // A blank name falls back to document, and long names are cut to 120 characters.
        assertEquals("document", Saf.safeFileName("  "))
        assertEquals(120, Saf.safeFileName("x".repeat(300)).length)
    }
}
