package de.zenvozo.pdf.core

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Storage Access Framework helpers: metadata lookups for content URIs, persisted permission
 * grants, working copies in the app cache, writing results back and sharing local files.
 */
object Saf {

    /**
     * Best-effort display name for a content URI. Any failure while querying the provider is
     * swallowed and the URI's last segment is used instead.
     */
    fun displayName(context: Context, uri: Uri): String {
        if (uri.scheme == "file") return File(uri.path ?: "").name
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() }?.let { return it }
                }
        } catch (_: Throwable) { /* provider yielded garbage; fall through */ }
        // For document URIs the last segment is often a decoded ID such as
        // "primary:Download/a.pdf", which gives "a.pdf" here.
        return uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
    }

    /** Returns -1 if the provider cannot tell us; never throws. */
    fun size(context: Context, uri: Uri): Long {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
            } ?: -1L
        } catch (_: Throwable) { -1L }
    }

    /**
     * Persist the caller's read/write grant for a content URI so the file is still reachable
     * after the app restarts. Never throws.
     */
    fun persist(context: Context, uri: Uri, flags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                               Intent.FLAG_GRANT_WRITE_URI_PERMISSION) {
        // Only content URIs carry grants that can be persisted; file and other schemes are
        // ignored.
        if (uri.scheme != "content") return
        val cr: ContentResolver = context.contentResolver
        // Only the read and write bits are valid for a persisted grant, so any other bits in flags
        // are masked off.
        runCatching { cr.takePersistableUriPermission(uri, flags and
                              (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) }
            .onFailure {
                // Some providers don't support write grants — fall back to read-only.
                runCatching { cr.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            }
    }

    fun release(context: Context, uri: Uri) {
        runCatching { context.contentResolver.releasePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
    }

    /** True when we currently hold a writable grant for [uri]. For raw `file://` URIs we fall back
     *  to the filesystem's own writability. */
    fun isWritable(context: Context, uri: Uri): Boolean {
        if (uri.scheme == "file") return File(uri.path ?: return false).canWrite()
        val cr: ContentResolver = context.contentResolver
        // Only a persisted grant on exactly this URI counts, so a grant held on a parent tree does
        // not make a child document writable here.
        val held = cr.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }
        if (!held) return false
        return runCatching {
            // For non-document content URIs there is nothing more to check, so holding the write
            // grant is taken as writable.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentFile.fromSingleUri(context, uri)?.canWrite() == true
            } else true
        }.getOrDefault(false)
    }

    /** Open an input stream for a SAF URI or a plain file path. */
    fun open(context: Context, uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: error("cannot open $uri")

    /** Creates (if needed) the named working directory under cache. */
    fun workDir(context: Context, name: String = "work"): File =
        File(context.cacheDir, name).apply { mkdirs() }

    /**
     * A random UUID name keeps concurrent working copies from colliding.
     */
    fun tempFile(context: Context, ext: String = "pdf"): File =
        File(workDir(context), "${UUID.randomUUID()}.$ext")

    /** Copies a SAF URI (or app-internal file) to a temporary file in the work directory and
     *  returns the local [File]. */
    fun copyToCache(context: Context, uri: Uri, ext: String = "pdf"): File {
        val out = tempFile(context, ext)
        open(context, uri).use { input -> out.outputStream().use { input.copyTo(it) } }
        return out
    }

    /**
     * Write [file]'s bytes through to [target]. Tries `wt` (truncate) first, falling back to `w`
     * when that cannot be opened.
     */
    fun writeTo(context: Context, file: File, target: Uri) {
        if (target.scheme == "file") {
            val out = File(target.path!!)
            // Copying to a sibling ".tmp" first means a failed copy leaves the existing target
            // untouched.
            val tmp = File(out.parentFile, "${out.name}.tmp")
            file.copyTo(tmp, overwrite = true)
            // renameTo may fail while the target exists on some filesystems, so the target is
            // deleted and the rename retried once.
            if (!tmp.renameTo(out)) { // rename failed: remove the target and try again.
                out.delete()
                tmp.renameTo(out)
            }
            return
        }
        // "wt" is tried first because some providers do not truncate with plain "w", which would
        // leave stale trailing bytes when the new file is shorter. Providers that reject "wt" may
        // throw, hence runCatching.
        val os: OutputStream = runCatching {
            context.contentResolver.openOutputStream(target, "wt")
        }.getOrNull()
            ?: context.contentResolver.openOutputStream(target, "w")
            ?: error("cannot write $target")
        os.use { out -> FileInputStream(file).use { input -> input.copyTo(out) } }
    }

    /**
     * Create a new document under [tree] and write [file] into it. Returns the new URI.
     */
    fun writeToTree(context: Context, tree: Uri, name: String, mime: String, file: File): Uri {
        val folder = DocumentFile.fromTreeUri(context, tree) ?: error("folder not available")
        // The provider may adjust the name to avoid duplicates, so the returned document URI is
        // used rather than one built from name.
        val doc = folder.createFile(mime, name) ?: error("cannot create $name")
        val outUri = doc.uri
        writeTo(context, file, outUri)
        return outUri
    }

    /** A FileProvider URI suitable for [Intent.ACTION_SEND]/[Intent.ACTION_VIEW] grants. */
    fun shareUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    /** Fire a share intent for a single local file with the given MIME type. */
    fun shareFile(context: Context, file: File, mime: String = "application/pdf", title: String? = null) {
        // getUriForFile throws IllegalArgumentException unless file lies under a path configured
        // for the "<package>.files" provider.
        val uri = shareUri(context, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK allows starting the chooser from a non-Activity context; a null title is
        // accepted.
        context.startActivity(Intent.createChooser(intent, title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun shareFiles(context: Context, files: List<File>, mime: String, title: String? = null) {
        if (files.size == 1) { shareFile(context, files[0], mime, title); return }
        // putParcelableArrayListExtra requires an ArrayList, not a plain List.
        val uris = ArrayList(files.map { shareUri(context, it) })
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = mime
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** "Save as copy" naming helper. Never mutates the original filename. */
    fun withSuffix(name: String, suffix: String, ext: String = "pdf"): String {
        // "scan.pdf" with "_signed" gives "scan_signed.pdf"; a name without a dot is kept whole.
        val stem = name.substringBeforeLast('.', name)
        return "$stem$suffix.$ext"
    }

    /** Sanitizes a file name for use as an external filename. Strips path separators and other
     *  OS-illegal characters so a malformed user filename can't escape the target directory. */
    fun safeFileName(s: String): String {
        // "a/b:c?.pdf" becomes "a_b_c_.pdf"; a name that is empty after trimming becomes
        // "document".
        val cleaned = s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
        val stem = if (cleaned.isEmpty()) "document" else cleaned
        // The 120-character cap can cut off the extension of a long name.
        return stem.take(120)
    }
}
