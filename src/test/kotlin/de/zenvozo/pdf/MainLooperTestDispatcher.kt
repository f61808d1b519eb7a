@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package de.zenvozo.pdf

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ApplyingContinuationInterceptor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The compose rules' effect dispatcher. compose-ui-test's default (an UnconfinedTestDispatcher) lets a
 * LaunchedEffect or rememberCoroutineScope job that comes back from withContext(Dispatchers.IO) go on, and
 * recompose, on the IO worker. Here, as on a device, such jobs go on on the main thread: each resumption is
 * queued on the test scheduler, which a message on the main looper runs (the rules' waitForIdle and the
 * tests' waits run that looper; the rule's clock and, at a test's end, its runTest run the scheduler too).
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        scheduler.registerEvent(this, 0, block, context) { false }
        main.post { scheduler.runCurrent() }
    }
    // In the recomposer's context, the rule's own interceptor (which wraps this dispatcher, holds coroutines
    // back during a frame and sends snapshot changes on after each resumption) takes this dispatcher's place.
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key === ApplyingContinuationInterceptor.Key) EmptyCoroutineContext else super.minusKey(key)
}

/** createAndroidComposeRule whose compositions run their coroutines on the main thread. */
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> composeRule() = createAndroidComposeRule<A>(MainLooperTestDispatcher())

/** createEmptyComposeRule (for an activity that the test launches itself) with the same dispatcher. */
@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = createEmptyComposeRule(MainLooperTestDispatcher())
