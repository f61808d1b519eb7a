package de.zenvozo.pdf.scan

/** eine Seite als JPEG-Bytes plus ihre Pixelmaße. */
class JpegPage(val bytes: ByteArray, val width: Int, val height: Int)
