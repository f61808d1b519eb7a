package de.zenvozo.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/** Draws [view] (under @GraphicsMode(NATIVE)) and writes it as PNG to target/screens (surefire sets screens.dir). */
fun saveScreen(view: View, name: String): File {
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val dir = File(System.getProperty("screens.dir") ?: "target/screens").apply { mkdirs() }
    val f = File(dir, name)
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: $f (${bmp.width}x${bmp.height})")
    return f
}
