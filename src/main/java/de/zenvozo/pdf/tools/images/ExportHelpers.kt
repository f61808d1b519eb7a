package de.zenvozo.pdf.tools.images

import android.content.Context
import android.net.Uri
import de.zenvozo.pdf.R
import de.zenvozo.pdf.scan.BitmapIo
import de.zenvozo.pdf.scan.JpegPage

/** Eine Seite als JPEG: dekodiert, gedreht und weiss hinterlegt. */
internal suspend fun encodePage(
    items: List<ImageItem>, ctx: Context, quality: Int, index: Int,
): JpegPage {
    val item = items[index]
    // A failed decode stops this page with an error that names the item.
    var bitmap = BitmapIo.decodeUri(ctx, item.uri, ImagesToPdfViewModel.MAX_SIDE)
        ?: error(ctx.getString(R.string.img_err_decode, item.name))
    try {
        bitmap = BitmapIo.rotate(bitmap, item.rotation)
        bitmap = BitmapIo.onWhite(bitmap)
        // Width and height are read before the finally recycles the bitmap.
        return JpegPage(BitmapIo.jpegBytes(bitmap, quality), bitmap.width, bitmap.height)
    } finally {
        // Recycles only the bitmap current after rotate and onWhite.
        bitmap.recycle()
    }
}

/** Reicht das erzeugte PDF an den Aufrufer weiter. */
private fun openPdf(onOpenPdf: (Uri) -> Unit, target: Uri) = onOpenPdf(target)
