package de.zenvozo.pdf.company

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import de.zenvozo.pdf.PdfApp
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Secure
import de.zenvozo.pdf.net.Api
import de.zenvozo.pdf.net.ApiError
import de.zenvozo.pdf.net.str

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The employee's company config on this device: branding images (logo,
 * stamp, approved signature), the signature approval workflow and the
 * number-block counter, fetched from the server and cached here.
 * Cache files live in `company/`, written through Secure. [data] is the
 * single source of truth the app observes.
 */
object CompanyStore {
    private const val DATA_FILE = "company.json"
    private const val LOGO = "logo.img"
    private const val STAMP = "stamp.img"
    private const val SIGNATURE = "signature.img"
    private const val KEY_NOTICE = "co.notice"
    const val MAX_SIGNATURE_W = 2000
    const val MAX_SIGNATURE_H = 800
    const val MAX_SIGNATURE_BYTES = 512 * 1024
    private const val MAX_IMAGE = 8 * 1024 * 1024
    private val GONE = setOf("no company", "licence ended", "employee disabled")

    private val _data = MutableStateFlow<CompanyData?>(null)
    val data: StateFlow<CompanyData?> = _data

    /** Persisted notice code, kept across launches until cleared. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /** Current company status code; not persisted. */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status
    private val syncLock = Mutex()
    private val images = ConcurrentHashMap<String, Bitmap>()
    @Volatile private var loaded = false

    private val dir get() = File(PdfApp.instance.filesDir, "company")
    private val hasFiles get() = dir.listFiles()?.isNotEmpty() == true

    /** Restore from the local cache (no network); idempotent. */
    fun loadCache() {
        // The flag is set before reading, so a concurrent caller returns at once without waiting
        // for the cache.
        synchronized(this) {
            if (loaded) return
            loaded = true
        }
        if (_notice.value == null) _notice.value = Prefs.getString(KEY_NOTICE)
        val raw = Secure.readFile(File(dir, DATA_FILE)) ?: return
        // A corrupt cache is ignored but loaded stays true, so it is not read again this run.
        val parsed = runCatching { CompanyJson.parse(JSONObject(String(raw))) }.getOrNull() ?: return
        // Never overwrites data already published by sync or setPreview.
        if (_data.value == null) _data.value = parsed
    }

    fun logo(): Bitmap? = image(LOGO)

    /** The stamp image, only while this user is allowed to stamp. */
    fun stamp(): Bitmap? = _data.value?.takeIf { it.employee.mayStamp }?.let { image(STAMP) }

    fun approvedSignature(): Bitmap? =
        _data.value?.takeIf { it.employee.signatureStatus == "approved" }?.let { image(SIGNATURE) }

    private fun image(name: String): Bitmap? {
        // With no company data, nothing is served even if stale files remain.
        if (_data.value == null) return null
        images[name]?.let { return it }
        val raw = Secure.readFile(File(dir, name)) ?: return null
        // A failed decode is not cached, so the next call reads the file again.
        val bmp = runCatching { BitmapFactory.decodeByteArray(raw, 0, raw.size) }.getOrNull() ?: return null
        images[name] = bmp
        return bmp
    }

    /** Server-generated number for [kind]. A 404 or a gone-for-good error
     *  wipes the company; throws ApiError. */
    suspend fun nextNumber(kind: String): String = withContext(Dispatchers.IO) {
        val res = try {
            Api.post("/company/number", JSONObject().put("kind", kind))
        } catch (t: ApiError.Http) {
            // The company is wiped before rethrowing, so callers still see the error.
            if (t.code == 404 || t.error in GONE) goneWith(t.error.ifBlank { "no company" })
            throw t
        }
        res.json().str("number").ifBlank { throw ApiError.BadResponse("no number") }
    }

    /** Install a company and its images directly, as a successful sync
     *  would. */
    internal fun setPreview(
        data: CompanyData,
        logo: Bitmap?,
        stamp: Bitmap?,
        signature: Bitmap?,
    ) {
        // Marks the cache as restored so a later loadCache does nothing. The images live only in
        // memory; no files are written.
        loaded = true
        logo?.let { images[LOGO] = it }
        stamp?.let { images[STAMP] = it }
        signature?.let { images[SIGNATURE] = it }
        _data.value = data
    }

    /** Remove all company data. */
    fun wipe() {
        // Data is cleared first so image() stops serving while the files are deleted.
        _data.value = null
        images.clear()
        runCatching { dir.deleteRecursively() }
    }

    /** Clear the persisted notice. */
    fun clearNotice() {
        _notice.value = null
        Prefs.remove(KEY_NOTICE)
    }

    /** Publish and persist a notice code. */
    private fun setNotice(code: String) {
        _notice.value = code
        Prefs.putString(KEY_NOTICE, code)
    }

    private fun goneWith(code: String) {
        // Checked before wipe(), which removes both the memory state and the files.
        val hadState = _data.value != null || hasFiles
        wipe()
        _status.value = code
        // Only surface a notice when there was company state to lose.
        if (hadState) setNotice(code)
    }

    /**
     * Apply the check-in heartbeat's company state: changed etag → sync;
     * no company → disconnect; inactive → wipe with a notice; unchanged →
     * fetch missing images.
     */
    suspend fun onCheckin(company: JSONObject?, signedIn: Boolean): Unit = withContext(Dispatchers.IO) {
        loadCache()
        val cur = _data.value
        when {
            company == null ->
                if (!signedIn) {
                    _status.value = null
                    // Disconnected: drop any cache bytes. Condition on files,
                    // not only memory — the files may outlive the in-memory state.
                    if (cur != null || hasFiles) wipe()
                } else if (cur == null && !hasFiles) {
                    _status.value = "no company"
                } else {
                    // Signed in but cached state exists, so ask the server instead of trusting the
                    // missing company.
                    sync(force = false)
                }
            // A missing "active" flag counts as active.
            !company.optBoolean("active", true) ->
                goneWith(company.str("error").ifBlank { "licence ended" })
            cur == null || company.str("etag") != cur.etag -> sync(force = false)
            else -> { _status.value = null; ensureImages(cur, false) }
        }
    }

    /** Check for changes; returns whether synced. */
    suspend fun refresh(): Boolean = sync(force = true)

    private suspend fun sync(force: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Serializes syncs so two fetches cannot interleave image writes and the publish of data.
        syncLock.withLock {
            loadCache()
            val cur = _data.value
            // A conditional request is sent only with a known etag. Otherwise the full body is
            // always fetched.
            val headers = if (cur != null && cur.etag.isNotEmpty())
                mapOf("If-None-Match" to cur.etag) else emptyMap()
            val res = try {
                Api.get("/company", headers, allowNotModified = true, retryUnknown = force)
            } catch (t: ApiError.Http) {
                // Here 403 also counts as gone, unlike nextNumber, which checks the error text
                // instead.
                if (t.code == 404 || t.code == 403) {
                    goneWith(t.error.ifBlank { if (t.code == 404) "no company" else "licence ended" })
                    return@withContext false
                }
                throw t
            }
            if (res.code == 304 && cur != null) {
                _status.value = null
                ensureImages(cur, force)
                return@withContext true
            }
            val body = res.json()
            val etag = res.headers["ETag"].orEmpty()
            val new = CompanyJson.parse(body, etag)
            val co = new.company
            val emp = new.employee
            dir.mkdirs()
            // Branding versions are the source of change: fetch only what
            // changed; empty/disabled drops the image and file.
            val oldC = cur?.company
            fetchOrDrop(LOGO, co.logoUrl,
                cur == null || oldC!!.logoVersion != co.logoVersion || oldC.logoUrl != co.logoUrl, force)
            // A blank URL makes fetchOrDrop delete the file, so losing stamp rights removes the
            // stamp.
            val stampUrl = if (emp.mayStamp) co.stampUrl else ""
            fetchOrDrop(STAMP, stampUrl,
                cur == null || oldC!!.stampVersion != co.stampVersion || cur.employee.mayStamp != emp.mayStamp, force)
            val sigUrl = if (emp.signatureStatus == "approved") emp.signatureUrl else ""
            fetchOrDrop(SIGNATURE, sigUrl,
                cur == null || cur.employee.signatureVersion != emp.signatureVersion ||
                        cur.employee.signatureStatus != emp.signatureStatus, force)
            // Persist the raw server body as the cache, then publish.
            Secure.writeFile(File(dir, DATA_FILE), body.toString().toByteArray())
            _data.value = new
            _status.value = null
            // A clean sync clears any persisted notice.
            if (_notice.value != null) clearNotice()
            true
        }
    }

    /** Lazily fetch allowed-but-missing files (state survived, files lost). */
    private suspend fun ensureImages(d: CompanyData, retryUnknown: Boolean) {
        try {
            if (d.company.logoUrl.isNotBlank() && !File(dir, LOGO).exists())
                // changed = true forces the fetch, since the file is known to be missing.
                fetchOrDrop(LOGO, d.company.logoUrl, true, retryUnknown)
            if (d.employee.mayStamp && d.company.stampUrl.isNotBlank() && !File(dir, STAMP).exists())
                fetchOrDrop(STAMP, d.company.stampUrl, true, retryUnknown)
            if (d.employee.signatureStatus == "approved" && d.employee.signatureUrl.isNotBlank() &&
                !File(dir, SIGNATURE).exists()) fetchOrDrop(SIGNATURE, d.employee.signatureUrl, true, retryUnknown)
        } catch (_: ApiError) {
            // best-effort: a missing branding image must never fail the caller
        }
    }

    private suspend fun fetchOrDrop(name: String, url: String, changed: Boolean, retryUnknown: Boolean) {
        val f = File(dir, name)
        // Blank means the image is not allowed or not set, so drop both the file and the decoded
        // copy.
        if (url.isBlank()) { f.delete(); images.remove(name); return }
        if (!changed && f.exists()) return
        val res = try {
            Api.get(url, mapOf("Accept" to "image/png, image/jpeg"), retryUnknown = retryUnknown)
        } catch (t: ApiError.Http) {
            // These codes mean the image is gone for good. Other errors propagate, and the
            // existing file is kept.
            if (t.code == 404 || t.code == 403 || t.code == 410) { f.delete(); images.remove(name); return }
            throw t
        }
        val b = res.bytes
        // Limits are checked before any decode: at most 8 MiB, and the bytes must start with a PNG
        // or JPEG signature.
        if (b.size > MAX_IMAGE || !(isPng(b) || isJpeg(b))) throw ApiError.BadResponse("image")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode reads the dimensions without allocating pixels. On failure the width
        // and height are not positive.
        BitmapFactory.decodeByteArray(b, 0, b.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ApiError.BadResponse("image")
        Secure.writeFile(f, b)
        images.remove(name) // re-decode the new bytes on next use
    }

    /**
     * Checks the first four bytes of the PNG file signature. A JPEG starts with the FF D8 marker.
     */
    private fun isPng(b: ByteArray) = b.size > 8 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() &&
            b[2] == 0x4E.toByte() && b[3] == 0x47.toByte()
    private fun isJpeg(b: ByteArray) = b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()

    /** Upload the drawn signature as a bounded PNG; returns the status the
     *  server reports, "pending" if it reports none. Throws ApiError if the
     *  upload is rejected. */
    suspend fun uploadSignature(drawing: Bitmap): String = withContext(Dispatchers.IO) {
        val png = signaturePng(drawing)
        val body = png.toRequestBody("image/png".toMediaType())
        val status = Api.put("/company/signature", body).json().str("status").ifBlank { "pending" }
        // Refresh the company config immediately; if that fetch fails, apply the
        // server-reported status locally so the UI updates without waiting for
        // the next sync.
        val synced = try { refresh() } catch (_: ApiError) { false }
        if (!synced) setLocalSignature(status)
        status
    }

    /** Withdraw the signature. Falls back to a local status flip when the
     *  follow-up sync fails, like [uploadSignature]. */
    suspend fun deleteSignature() = withContext(Dispatchers.IO) {
        Api.delete("/company/signature")
        val synced = try { refresh() } catch (_: ApiError) { false }
        if (!synced) setLocalSignature("none")
    }

    /** Drop the cached signature and set the employee's signature status
     *  to [status]. */
    private fun setLocalSignature(status: String) {
        // The file and bitmap are dropped even when no company data is loaded.
        File(dir, SIGNATURE).delete()
        images.remove(SIGNATURE)
        val cur = _data.value ?: return
        val emp = cur.employee.copy(
            signatureStatus = status,
        )
        _data.value = cur.copy(employee = emp)
    }

    /** Re-encode a drawn signature to bounded PNG bytes: scaled to fit the
     *  size limits, then shrunk progressively until the bytes fit. */
    fun signaturePng(src: Bitmap): ByteArray {
        // Example: a 3000x1000 drawing gives scale = min(1, 2000/3000, 800/1000) ≈ 0.667, so about
        // 2000x666. Each retry shrinks by 0.8, so the 14th and last attempt uses 0.8^13 ≈ 0.055 of
        // that.
        var scale = minOf(1f, MAX_SIGNATURE_W.toFloat() / src.width, MAX_SIGNATURE_H.toFloat() / src.height)
        repeat(14) {
            // Clamped to 1 so a tiny scale never asks for a zero-sized bitmap.
            val w = maxOf(1, (src.width * scale).toInt())
            val h = maxOf(1, (src.height * scale).toInt())
            val bmp = if (w == src.width && h == src.height) src
                      else Bitmap.createScaledBitmap(src, w, h, true)
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect; only scaling reduces the
            // size.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            // Only the scaled copy is recycled; the caller's bitmap is left intact.
            if (bmp !== src) bmp.recycle()
            if (out.size() <= MAX_SIGNATURE_BYTES) return out.toByteArray()
            scale *= 0.8f
        }
        throw IOException("signature image too large")
    }
}
