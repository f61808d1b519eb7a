// Stand-in for org.opencv.android.OpenCVLoader (Android-only: it loads the Android build of
// libopencv_java4.so). Here it loads OpenCV's desktop natives from org.openpnp:opencv instead.
// It takes precedence because test classes come before the AAR jars on the test class path.
package org.opencv.android

object OpenCVLoader {
    /** True once the JVM natives are loaded into this class loader (a fresh temp copy each time). */
    @JvmStatic
    fun initLocal(): Boolean = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
}
