package de.zenvozo.pdf.share

import java.io.IOException

/** Thrown when a file is too large to be shared as a link. */
class ShareTooLargeException : IOException("file too large for a share link")
