// Stand-in for the device's back camera under CameraX (Robolectric has no camera). Robolectric
// shadows of ProcessCameraProvider.bindToLifecycle/unbindAll, ImageAnalysis.setAnalyzer/
// clearAnalyzer and ImageCapture.takePicture deliver the image file named by the system property
// `scan.camera.image` as RGBA analysis frames (about 30 per second) and as the captured JPEG
// photo. Without that property binding fails as on a device without a camera. Registered in
// src/test/resources/robolectric.properties (shadows=, instrumentedPackages=androidx.camera).
package de.zenvozo.pdf.stubs

import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

object FakeCamera {
    const val IMAGE_PROPERTY = "scan.camera.image"
    /** Long side of the analysis frames, like a preview-sized analysis stream. */
    private const val FRAME_LONG = 960

    @Volatile private var feeder: Thread? = null

    private fun image(): File = System.getProperty(IMAGE_PROPERTY)?.let(::File)?.takeIf { it.isFile }
        ?: throw IllegalArgumentException("No available camera can be found ($IMAGE_PROPERTY is not set)")

    /** The photo as JPEG bytes: a JPEG file as it is, anything else re-encoded. */
    fun jpeg(): ByteArray {
        val f = image()
        if (f.extension.lowercase() in setOf("jpg", "jpeg")) return f.readBytes()
        val src = ImageIO.read(f)
        val rgb = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { drawImage(src, 0, 0, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }

    /** The photo scaled to frame size as tightly packed RGBA rows. */
    private fun frame(): Triple<ByteArray, Int, Int> {
        val src = ImageIO.read(image())
        val f = minOf(1.0, FRAME_LONG.toDouble() / maxOf(src.width, src.height))
        val w = maxOf(1, (src.width * f).toInt())
        val h = maxOf(1, (src.height * f).toInt())
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply { drawImage(src, 0, 0, w, h, null); dispose() }
        val px = img.getRGB(0, 0, w, h, null, 0, w)
        val bytes = ByteArray(w * h * 4)
        for (i in px.indices) {
            bytes[4 * i] = (px[i] shr 16).toByte()
            bytes[4 * i + 1] = (px[i] shr 8).toByte()
            bytes[4 * i + 2] = px[i].toByte()
            bytes[4 * i + 3] = (px[i] ushr 24).toByte()
        }
        return Triple(bytes, w, h)
    }

    fun start(useCases: Array<out UseCase>) {
        stop()
        val (rgba, w, h) = frame()
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        feeder = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    for (a in analyses) {
                        val s = Shadow.extract<ShadowImageAnalysis>(a)
                        val analyzer = s.analyzer ?: continue
                        val proxy = FakeImageProxy.rgba(rgba, w, h)
                        s.executor?.execute { analyzer.analyze(proxy) }
                        // Keep-only-latest: the next frame waits until the analyzer closed this one.
                        proxy.closed.await()
                    }
                    Thread.sleep(33)
                }
            } catch (_: InterruptedException) {
            } catch (_: java.util.concurrent.RejectedExecutionException) {
            }
        }.apply { isDaemon = true; name = "fake-camera"; start() }
    }

    fun stop() {
        feeder?.interrupt()
        feeder = null
    }

    /** The bound camera; its control and info are never used by the scanner. */
    val camera = object : Camera {
        override fun getCameraControl(): CameraControl = throw UnsupportedOperationException("fake camera")
        override fun getCameraInfo(): CameraInfo = throw UnsupportedOperationException("fake camera")
        override fun getExtendedConfig(): CameraConfig = throw UnsupportedOperationException("fake camera")
    }
}

@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        FakeCamera.start(useCases)
        return FakeCamera.camera
    }

    @Implementation
    fun unbindAll() = FakeCamera.stop()
}

@Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @Volatile var analyzer: ImageAnalysis.Analyzer? = null
    @Volatile var executor: Executor? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    @Implementation
    fun clearAnalyzer() {
        analyzer = null
        executor = null
    }
}

@Implements(value = ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val jpeg = FakeCamera.jpeg()
        val size = ImageIO.read(jpeg.inputStream())
        executor.execute { callback.onCaptureSuccess(FakeImageProxy.jpeg(jpeg, size.width, size.height)) }
    }
}
