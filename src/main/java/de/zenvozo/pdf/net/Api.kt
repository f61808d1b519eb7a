/*
 * Sends HTTP requests to one configured server through a shared OkHttp client and returns fully
 * buffered responses. The verb helpers funnel into call, which resolves the path with url, builds
 * the request in execute and suspends in await until OkHttp's asynchronous callback answers. A 401
 * whose JSON error is "unknown install" triggers Checkin.checkinNow and a single repeat. Other
 * non-2xx codes become ApiError.Http, and transport IOExceptions become ApiError.Offline.
 */
package de.zenvozo.pdf.net

import de.zenvozo.pdf.BuildConfig
import de.zenvozo.pdf.core.Prefs
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * All network communication against one fixed host.
 *
 * Every outgoing request carries X-Install-Id; on `401 unknown install` the client
 * transparently re-checks-in and retries once.
 */
object Api {

    /** System property that points the app at another server (tests and the local start use it). */
    const val SERVER_PROPERTY = "pdf.server"

    val origin: String get() = (System.getProperty(SERVER_PROPERTY) ?: BuildConfig.SERVER).trimEnd('/')
    val base: String get() = "$origin/api/v1"

    /**
     * Redirects are not followed, so a 3xx reaches call as a non-2xx code and is thrown as Http,
     * except a 304 the caller allowed.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(false)
            .build()
    }
    /** Forces the offline state (preview). */
    @Volatile internal var forceOffline = false

    val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Limit of 24 MiB, compared in await with the body's declared content length.
     */
    private const val MAX_RESPONSE = 24L * 1024 * 1024

    /**
     * Examples: "docs" and "/docs" both give "$origin/api/v1/docs"; "/api/v2/x" gives
     * "$origin/api/v2/x"; an absolute URL passes only if it starts with origin plus "/".
     */
    fun url(path: String): String = when {
        path.startsWith("https://") || path.startsWith("http://") -> {
            // Only our own host.
            if (!path.startsWith("$origin/")) throw ApiError.BadResponse("foreign url")
            path
        }
        path.startsWith("/api/") -> "$origin$path"
        else -> "$base${if (path.startsWith("/")) path else "/$path"}"
    }

    /**
     * allowNotModified lets a conditional GET return its 304 response instead of throwing.
     */
    suspend fun get(path: String, headers: Map<String, String> = emptyMap(),
                    allowNotModified: Boolean = false, retryUnknown: Boolean = true): ApiResponse =
        call("GET", path, null, headers, allowNotModified, retryUnknown = retryUnknown)

    suspend fun post(path: String, json: JSONObject? = null, retryUnknown: Boolean = true): ApiResponse {
        // A null object still sends "{}", so a POST always has a body.
        val body = (json ?: JSONObject()).toString().toRequestBody(JSON_TYPE)
        return call("POST", path, body, retryUnknown = retryUnknown)
    }

    suspend fun put(path: String, body: RequestBody): ApiResponse =
        call("PUT", path, body)

    suspend fun delete(path: String, headers: Map<String, String> = emptyMap()): ApiResponse =
        call("DELETE", path, null, headers)

    suspend fun call(method: String, path: String, body: RequestBody? = null,
                     headers: Map<String, String> = emptyMap(), allowNotModified: Boolean = false,
                     retryUnknown: Boolean = true, client: OkHttpClient = this.client): ApiResponse {
        // Checked before any URL resolution or network work, so preview mode never touches the
        // network.
        if (forceOffline) throw ApiError.Offline(IOException("offline (preview)"))
        val resp = execute(method, url(path), body, headers, client)
        if (resp.code == 401 && errorOf(resp).equals("unknown install", ignoreCase = true)) {
            if (!retryUnknown) throw ApiError.UnknownInstall()
            // The repeat passes retryUnknown = false, so a second "unknown install" throws
            // UnknownInstall instead of looping; a failed check-in throws it at once.
            return if (Checkin.checkinNow())
                call(method, path, body, headers, allowNotModified, retryUnknown = false, client)
            else throw ApiError.UnknownInstall()
        }
        if ((resp.code in 200..299) || (allowNotModified && resp.code == 304)) return resp
        throw ApiError.Http(resp.code, errorOf(resp))
    }

    /**
     * Any parse failure or missing field yields an empty string, which never matches "unknown
     * install".
     */
    private fun errorOf(r: ApiResponse): String =
        runCatching { JSONObject(r.text).str("error") }.getOrNull().orEmpty()

    private suspend fun execute(method: String, url: String, body: RequestBody?,
                                headers: Map<String, String>, client: OkHttpClient): ApiResponse {
        // Request.Builder throws IllegalArgumentException for a malformed URL, an invalid header,
        // or a body that does not suit the method; these become BadResponse.
        val req = try {
            Request.Builder()
                .url(url)
                .method(method, body)
                .header("X-Install-Id", Prefs.getInstallId())
                .header("User-Agent", "PdfClient-Android/${BuildConfig.VERSION_NAME}")
                .apply {
                    // header() replaces earlier values, so caller headers applied afterwards can
                    // also override X-Install-Id and User-Agent.
                    if (headers.keys.none { it.equals("Accept", true) }) header("Accept", "application/json")
                    headers.forEach { (k, v) -> header(k, v) }
                }.build()
        } catch (e: IllegalArgumentException) {
            throw ApiError.BadResponse("bad request: ${e.message}")
        }
        return await(client.newCall(req))
    }

    private suspend fun await(call: Call): ApiResponse = try {
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        response.use {
                            val bytes = it.body?.run {
                                // The thrown IOException is caught below and resumed as an
                                // exception, so the caller sees Offline.
                                if (contentLength() > MAX_RESPONSE) throw IOException("response too large")
                                bytes()
                            } ?: ByteArray(0)
                            ApiResponse(it.code, it.headers, bytes, it.body?.contentType()?.toString())
                        }
                    } catch (e: IOException) {
                        cont.resumeWithException(e)
                        // Returning here keeps the continuation from being resumed a second time.
                        return
                    }
                    cont.resume(result)
                }
            })
        }
    } catch (e: ApiError) {
        throw e
    } catch (e: IOException) {
        throw ApiError.Offline(e)
    }
}
