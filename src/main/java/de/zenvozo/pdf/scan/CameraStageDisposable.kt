/*
 * Tears down the camera stage when its Compose effect is disposed: it sets the disposed flag,
 * clears the capture use case, detaches the analyzer and unbinds the camera, then releases the
 * analyzer and stops the executor.
 */
package de.zenvozo.pdf.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

class CameraStageDisposable(
    private val disposed: Ref.BooleanRef,
    private val analysis: Ref.ObjectRef<*>,
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val captureUseCase: MutableState<UseCase?>,
    private val provider: Ref.ObjectRef<*>,
    private val analyzer: EdgeAnalyzer
) : DisposableEffectResult {
    override fun dispose() {
        // This is set first, so code holding the same BooleanRef can see that teardown has begun.
        disposed.element = true
        captureUseCase.value = null
        (analysis.element as ImageAnalysis?)?.clearAnalyzer()
        // runCatching swallows any exception from unbindAll, so the release task and the shutdown
        // below still run.
        runCatching { (provider.element as ProcessCameraProvider?)?.unbindAll() }
        // Analyzer is released on its own executor before it shuts down
        executor.execute(ReleaseAnalyzerTask(analyzer))
        // shutdown lets tasks already queued, including the release task, finish, but rejects new
        // ones.
        executor.shutdown()
    }
}
