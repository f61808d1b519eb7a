package de.zenvozo.pdf.net

import okhttp3.Headers
import org.json.JSONException
import org.json.JSONObject

/** Raw response with helpers for JSON parsing, headers and binary bodies. */
class ApiResponse(val code: Int, val headers: Headers, val bytes: ByteArray, val contentType: String?) {
    /**
     * Always decoded as UTF-8; contentType is ignored.
     */
    val text: String get() = String(bytes, Charsets.UTF_8)
    /** Parses the body as a JSON object. Non-object or non-JSON bodies
     *  surface as a controlled error instead of crashing the caller. */
    fun json(): JSONObject {
        // An empty body yields an empty object, not an error.
        if (bytes.isEmpty()) return JSONObject()
        // Non-JSON text or a JSON array also lands here.
        return try { JSONObject(text) } catch (e: JSONException) {
            throw ApiError.BadResponse("invalid JSON")
        }
    }
}
