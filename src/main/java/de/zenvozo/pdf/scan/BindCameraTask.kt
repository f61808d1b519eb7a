/*
 * Packages the arguments of one bindCamera call into a Runnable, so that call can be handed to
 * anything that accepts a Runnable and run later.
 */
package de.zenvozo.pdf.scan

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

/**
 * The Ref and MutableState parameters are held by reference, so writes made after construction,
 * such as setting disposed.element, are seen when run executes.
 */
class BindCameraTask(
    private val disposed: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val analysis: Ref.ObjectRef<*>,
    private val view: PreviewView,
    private val executor: ExecutorService,
    private val analyzer: EdgeAnalyzer,
    private val provider: Ref.ObjectRef<*>,
    private val owner: LifecycleOwner,
    private val future: ListenableFuture<*>,
    private val captureUseCase: MutableState<*>,
    private val cameraState: MutableState<*>,
    private val cameraError: MutableState<*>
) : Runnable {
    override fun run() {
        // Arguments are forwarded in the constructor's order, and nothing is done beyond this
        // single call.
        bindCamera(
            disposed, scope, analysis, view, executor, analyzer,
            provider, owner, future, captureUseCase, cameraState, cameraError
        )
    }
}
