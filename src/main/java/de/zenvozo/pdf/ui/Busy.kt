package de.zenvozo.pdf.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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
        job = scope.launch {
            // Only block runs on IO; the catch and finally run in scope's context, so onError and
            // the active reset happen there.
            try { withContext(Dispatchers.IO) { block() } }
            catch (_: CancellationException) {}
            catch (t: Throwable) { onError(t) }
            finally { active = false }
        }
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
