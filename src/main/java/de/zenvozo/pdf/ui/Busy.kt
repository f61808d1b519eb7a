package de.zenvozo.pdf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.zenvozo.pdf.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Hosts long-running actions off the UI thread.
 * Runs [block] on Dispatchers.IO inside the given coroutine scope; reports progress via [step].
 * A run already in flight is ignored (no stacking). Throwables from the block are routed to
 * [run]'s onError; cancellation is swallowed.
 */
class Busy(private val scope: CoroutineScope) {
    /** Is a long action currently running? */
    var active by mutableStateOf(false)
        private set
    /** Human label for the running action. */
    var label by mutableStateOf("")
    /** Determinate progress 0f..1f, or -1f for indeterminate. */
    var progress by mutableFloatStateOf(-1f)
    private var job: Job? = null

    /**
     * Start [block] on Dispatchers.IO. No-op if a run is already in flight.
     *
     * onError is invoked for any non-cancel Throwable thrown by [block]. [active] always
     * flips back to false (success / error / cancel path).
     */
    fun run(label: String, onError: (Throwable) -> Unit = {}, block: suspend Busy.() -> Unit) {
        // A second call while one runs is dropped, not queued, and its onError is never called.
        if (active) return
        // Progress resets to indeterminate so a new run never shows the previous run's fraction.
        this.label = label; progress = -1f; active = true
        // Started only once it is stored in job, so its finally can tell whether it is still the
        // current run.
        job = scope.launch(start = CoroutineStart.LAZY) {
            // Only block runs on IO; the catch and finally run in scope's context, so onError and
            // the active reset happen there. A cancelled run that ends after a newer one started
            // leaves that newer run's active alone.
            try { withContext(Dispatchers.IO) { block() } }
            catch (_: CancellationException) {}
            catch (t: Throwable) { onError(t) }
            finally { if (job === coroutineContext.job) active = false }
        }
        job?.start()
    }
    /**
     * Clears active at once rather than waiting for the job's finally, so run() accepts a new
     * action immediately.
     */
    fun cancel() { job?.cancel(); active = false }
    /** Report work progress. total<=0 keeps it indeterminate. */
    fun step(done: Int, total: Int) {
        // For example, step(3, 4) gives 0.75; total 0 stays at -1f instead of dividing by zero.
        progress = if (total <= 0) -1f else done.toFloat() / total
    }
}

/** A [Busy] bound to this composition's coroutine scope. */
@Composable
fun rememberBusy(): Busy {
    val scope = rememberCoroutineScope()
    return remember(scope) { Busy(scope) }
}

/** Blocks the screen with the running action's label and progress while [Busy.active]; Cancel stops it. */
@Composable
fun BusyOverlay(busy: Busy) {
    if (!busy.active) return
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.background(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.shapes.large).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (busy.progress < 0f) CircularProgressIndicator()
            else CircularProgressIndicator(progress = { busy.progress })
            Spacer(Modifier.height(12.dp))
            Text(busy.label, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { busy.cancel() }) { Text(stringResource(R.string.cancel)) }
        }
    }
}
