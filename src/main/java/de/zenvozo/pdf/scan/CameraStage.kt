/*
 * Gates the scanner camera behind the camera permission, then binds preview, still capture and
 * frame analysis and draws the live document outline over the preview. CameraStage holds the
 * permission states and swaps between the request panel and CameraPreview. CameraPreview creates a
 * single-thread executor, an EdgeAnalyzer that publishes into a shared flow, and the provider
 * future, whose listener runs BindCameraTask and so bindCamera on the main thread. bindCamera
 * fills the shared refs and the use case, camera and error states that the disposable, the shutter
 * and the overlay all read. A shot, manual or automatic, hands the JPEG bytes, rotation and
 * current live outline to the view model.
 */
package de.zenvozo.pdf.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.FlashAuto
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import de.zenvozo.pdf.R
import de.zenvozo.pdf.ui.NoticeBox
import de.zenvozo.pdf.ui.Uca
import de.zenvozo.pdf.ui.UcaScreen
import de.zenvozo.pdf.ui.rememberToast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

/** How long the live outline must stay still before auto-capture fires. */
private const val AUTO_STILL_MS = 1500L

/**
 * Camera stage: asks for the camera permission, then shows the preview with the live document
 * outline. [replaceIndex] is the page a retake replaces (null appends). Back returns to the
 * review when pages exist.
 */
@Composable
fun CameraStage(vm: ScanViewModel, replaceIndex: Int?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val back = { if (vm.pages.isNotEmpty()) vm.mode = ScanMode.Review else onBack() }
    // The system back gesture and the top bar's back arrow below share this lambda, so both take
    // the same route.
    BackHandler { back() }

    // A local function, so each call reads the permission afresh; the resume observer relies on
    // that.
    fun permitted() = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    val granted = remember { mutableStateOf(permitted()) }
    val denied = remember { mutableStateOf(false) }
    // A refusal sets denied, which swaps the explanation text and adds the settings button; a
    // grant only flips granted, and the preview replaces the panel.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        denied.value = !ok
    }
    // The permission may be granted in the system settings; re-check whenever the screen resumes.
    DisposableEffect(owner) {
        // Only ON_RESUME is handled, which covers coming back from the system settings screen.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) granted.value = permitted() }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }

    UcaScreen(stringResource(R.string.scan_title), onBack = back) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            if (granted.value) {
                CameraPreview(vm, replaceIndex, owner)
            } else {
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
                    Text(stringResource(R.string.scan_perm_title), style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(if (denied.value) R.string.scan_perm_denied else R.string.scan_perm_text))
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { ask.launch(Manifest.permission.CAMERA) }, Modifier.heightIn(min = 48.dp)) {
                        Text(stringResource(R.string.scan_perm_allow))
                    }
                    // After a refusal the system may stop showing the prompt; the app settings remain.
                    if (denied.value) {
                        TextButton(onClick = {
                            runCatching {
                                ctx.startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        }) { Text(stringResource(R.string.scan_perm_settings)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CameraPreview(vm: ScanViewModel, replaceIndex: Int?, owner: LifecycleOwner) {
    val ctx = LocalContext.current
    val toast = rememberToast()
    val errCapture = stringResource(R.string.scan_err_capture)
    // Remembered so AndroidView gets the same view on every recomposition; FILL_CENTER fills the
    // box and crops the overflow.
    val view = remember { PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    // Written by the EdgeAnalyzer from the analysis executor and read on the main thread through
    // collectAsState; null means no outline is currently found.
    val live = remember { MutableStateFlow<LiveQuad?>(null) }
    // Stays null until bindCamera succeeds, which keeps the shutter disabled and makes shoot
    // return early.
    val captureUseCase = remember { mutableStateOf<UseCase?>(null) }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val cameraError = remember { mutableStateOf<Throwable?>(null) }
    val flash = remember { mutableStateOf(Flash.OFF) }
    val auto = remember { mutableStateOf(true) }
    val capturing = remember { mutableStateOf(false) }

    DisposableEffect(owner) {
        // Shared with the bind task and the disposable, so disposal before the provider is ready
        // stops the bind from running.
        val disposed = Ref.BooleanRef()
        val analysis = Ref.ObjectRef<ImageAnalysis?>()
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()
        // A single thread runs the analyzer, so frames are handled one at a time off the main
        // thread.
        val executor = Executors.newSingleThreadExecutor()
        val analyzer = EdgeAnalyzer(live)
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener fires once the provider future completes, on the main executor, so
        // bindCamera writes Compose state on the main thread.
        future.addListener(
            BindCameraTask(
                disposed, this, analysis, view, executor, analyzer, provider, owner, future,
                captureUseCase, cameraState, cameraError,
            ),
            ContextCompat.getMainExecutor(ctx),
        )
        // Gets the same refs that bindCamera fills, so anything bound by the time of disposal is
        // reachable from it.
        CameraStageDisposable(disposed, analysis, this, executor, captureUseCase, provider, analyzer)
    }

    fun shoot() {
        val ic = captureUseCase.value as? ImageCapture ?: return
        // Guards against overlapping shots; auto-capture can call shoot again while a photo is
        // still in flight or the view model is busy.
        if (capturing.value || vm.working) return
        capturing.value = true
        // Set on every shot, so a flash toggle between shots applies to the next one.
        ic.flashMode = flash.value.mode
        // The main executor delivers the photo on the main thread, where the view model's job
        // writes its state.
        ic.takePicture(ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val rotation = image.imageInfo.rotationDegrees
                // Rewinds plane 0 and copies all of its bytes, since the image is closed right
                // after and its buffer must not be read then.
                val jpeg = image.planes[0].buffer.let { b -> b.rewind(); ByteArray(b.remaining()).also { b.get(it) } }
                image.close()
                capturing.value = false
                // The rotation travels beside the bytes instead of being applied here; the outline
                // is whatever the live flow holds when the photo arrives.
                vm.onCaptured(jpeg, null, rotation, live.value?.quad, replaceIndex)
            }

            override fun onError(exception: ImageCaptureException) {
                // Both callbacks clear capturing, so the shutter re-enables after a failure too.
                capturing.value = false
                toast(errCapture)
            }
        })
    }

    val quad by live.collectAsState()
    // Auto-capture once the outline has been still long enough.
    LaunchedEffect(quad?.stillMs, auto.value) {
        if (auto.value && (quad?.stillMs ?: 0L) >= AUTO_STILL_MS) shoot()
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        Canvas(Modifier.fillMaxSize()) {
            // No outline, nothing is drawn.
            val q = quad ?: return@Canvas
            // Maps the corners from the analysis frame size to the canvas size.
            val pts = ScanGeometry.analysisToView(
                q.quad, q.frameW.toDouble(), q.frameH.toDouble(), size.width.toDouble(), size.height.toDouble(),
            )
            // Assumes exactly four corners: starts at the first point and draws lines to the next
            // three before closing.
            val path = Path().apply {
                moveTo(pts[0].x.toFloat(), pts[0].y.toFloat())
                for (i in 1..3) lineTo(pts[i].x.toFloat(), pts[i].y.toFloat())
                close()
            }
            // A translucent fill is painted first, then an opaque stroke over it.
            drawPath(path, Uca.Accent.copy(alpha = 0.25f))
            drawPath(path, Uca.Accent, style = Stroke(width = 3.dp.toPx()))
        }
        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp)) {
            // A bind failure replaces the hint, so no guidance is shown while the camera is
            // unusable.
            if (cameraError.value != null) {
                NoticeBox(stringResource(R.string.scan_err_camera), color = MaterialTheme.colorScheme.error)
            } else {
                // The hint depends on whether an outline is found and whether auto-capture is on.
                val hint = when {
                    quad == null -> R.string.scan_hint_find
                    auto.value -> R.string.scan_hint_hold
                    else -> R.string.scan_hint_found
                }
                Text(
                    stringResource(hint),
                    Modifier.align(Alignment.CenterHorizontally)
                        .background(Color.Black.copy(alpha = 0.55f), MaterialTheme.shapes.small)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                )
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val (flashIcon, flashLabel) = when (flash.value) {
                Flash.OFF -> Icons.Rounded.FlashOff to R.string.scan_flash_off
                Flash.AUTO -> Icons.Rounded.FlashAuto to R.string.scan_flash_auto
                Flash.ON -> Icons.Rounded.FlashOn to R.string.scan_flash_on
            }
            // Moves to the next entry in declaration order; the modulo wraps the last back to the
            // first.
            IconButton(onClick = { flash.value = Flash.entries[(flash.value.ordinal + 1) % Flash.entries.size] }) {
                Icon(flashIcon, stringResource(flashLabel), tint = Color.White)
            }
            IconButton(
                onClick = { shoot() },
                enabled = captureUseCase.value != null && !capturing.value && !vm.working,
                modifier = Modifier.size(72.dp).border(4.dp, Color.White, CircleShape),
            ) {
                Icon(Icons.Rounded.CameraAlt, stringResource(R.string.scan_shutter), tint = Color.White, modifier = Modifier.size(36.dp))
            }
            Column(horizontalAlignment = Alignment.End) {
                FilterChip(
                    selected = auto.value,
                    onClick = { auto.value = !auto.value },
                    label = { Text(stringResource(R.string.scan_auto)) },
                )
                // Leaving for the review is offered only once at least one page exists.
                if (vm.pages.isNotEmpty()) {
                    TextButton(onClick = { vm.mode = ScanMode.Review }) { Text(stringResource(R.string.scan_pages_done)) }
                }
            }
        }
    }
}

/**
 * Binds preview, still capture and RGBA analysis to [owner] once the camera provider is ready.
 * The use case, camera and any failure go into the given states; nothing happens after disposal.
 */
@Suppress("UNCHECKED_CAST")
fun bindCamera(
    disposed: Ref.BooleanRef,
    scope: DisposableEffectScope,
    analysis: Ref.ObjectRef<*>,
    view: PreviewView,
    executor: ExecutorService,
    analyzer: EdgeAnalyzer,
    provider: Ref.ObjectRef<*>,
    owner: LifecycleOwner,
    future: ListenableFuture<*>,
    captureUseCase: MutableState<*>,
    cameraState: MutableState<*>,
    cameraError: MutableState<*>,
) {
    // Stops if the stage was disposed before the provider became ready.
    if (disposed.element) return
    try {
        // The listener runs only after the future completes, so get returns without waiting.
        val p = future.get() as ProcessCameraProvider
        (provider as Ref.ObjectRef<ProcessCameraProvider?>).element = p
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
        // FrameConverter reads 4 bytes per pixel from plane 0, so frames must come as RGBA.
        val imageAnalysis = ImageAnalysis.Builder()
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Frames go to the analyzer on the dedicated executor; keep-only-latest drops frames while
        // one is still being analysed.
        imageAnalysis.setAnalyzer(executor, analyzer)
        (analysis as Ref.ObjectRef<ImageAnalysis?>).element = imageAnalysis
        // Clears any earlier bindings on the provider before binding the three use cases together.
        p.unbindAll()
        // Ties the camera to the owner's lifecycle, so it follows the screen's start and stop.
        val camera = p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, imageAnalysis)
        (captureUseCase as MutableState<UseCase?>).value = capture
        (cameraState as MutableState<Camera?>).value = camera
    } catch (t: Throwable) {
        (cameraError as MutableState<Throwable?>).value = t
    }
}
