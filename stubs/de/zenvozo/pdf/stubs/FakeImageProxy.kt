// Part of the camera stand-in (see FakeCamera.kt): one frame or photo as CameraX hands it to
// analyzers and capture callbacks, upright (rotation 0), with a single plane.
package de.zenvozo.pdf.stubs

import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

class FakeImageProxy(
    private val data: ByteArray,
    private val w: Int,
    private val h: Int,
    private val fmt: Int,
    private val stride: Int,
    private val pxStride: Int,
) : ImageProxy {
    val closed = CountDownLatch(1)
    private var crop = Rect(0, 0, w, h)
    private val plane = object : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(data)
        override fun getRowStride(): Int = stride
        override fun getPixelStride(): Int = pxStride
        override fun getBuffer(): ByteBuffer = buffer
    }
    private val info = object : ImageInfo {
        private val time = System.nanoTime()
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = time
        override fun getRotationDegrees(): Int = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    override fun close() = closed.countDown()
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat(): Int = fmt
    override fun getHeight(): Int = h
    override fun getWidth(): Int = w
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null

    companion object {
        fun rgba(bytes: ByteArray, w: Int, h: Int) = FakeImageProxy(bytes, w, h, PixelFormat.RGBA_8888, w * 4, 4)
        /** A JPEG photo of [w] x [h] pixels, its bytes as the only plane, as ImageCapture gives it. */
        fun jpeg(bytes: ByteArray, w: Int, h: Int) = FakeImageProxy(bytes, w, h, ImageFormat.JPEG, 0, 0)
    }
}
