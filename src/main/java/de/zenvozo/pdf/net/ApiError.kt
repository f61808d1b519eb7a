/*
 * Typed failures raised by Api; because they extend IOException, existing IOException handlers
 * catch every variant.
 */
package de.zenvozo.pdf.net

import java.io.IOException

/** Typed transport errors surfaced to UI/stores. */
sealed class ApiError(message: String, cause: Throwable? = null) : IOException(message, cause) {
    class Offline(cause: Throwable? = null) : ApiError("offline", cause)
    /**
     * Http(404, "gone") reads "HTTP 404: gone"; Http(500, "") reads "HTTP 500".
     */
    class Http(val code: Int, val error: String) : ApiError(if (error.isEmpty()) "HTTP $code" else "HTTP $code: $error")
    class UnknownInstall : ApiError("unknown install")
    class BadResponse(detail: String = "bad response") : ApiError(detail)
}
