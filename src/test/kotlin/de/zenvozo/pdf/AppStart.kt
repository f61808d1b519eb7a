package de.zenvozo.pdf

import de.zenvozo.pdf.net.Api
import de.zenvozo.pdf.stubs.VendorServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Not a test: starts the app (MainActivity) under Robolectric and writes target/screens/home.png.
 *  Run: mvn -q test -Dtest=AppStart   (its name does not match surefire's default test patterns) */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test fun start() {
        // The vendor's server stand-in on this machine; the app's origin points at it.
        System.setProperty(Api.SERVER_PROPERTY, VendorServer.start().origin)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        saveScreen(activity.window.decorView, "home.png")
    }
}
