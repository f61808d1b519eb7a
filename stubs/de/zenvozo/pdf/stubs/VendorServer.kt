package de.zenvozo.pdf.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the vendor's server (the app's net/Api.kt talks to it): the /api/v1 endpoints the app
 * calls, on 127.0.0.1, with in-memory state. Two outside services are not rebuilt: the e-mail sign-in
 * is a plain stand-in (the code it "mails" is written to [mailLog]) and the company licence server
 * always refuses, so no company ever passes its licence check here.
 * Operator actions (broadcast, banner, update, support reply) are the public methods below.
 */
class VendorServer private constructor(private val http: HttpServer) {
    val origin = "http://127.0.0.1:${http.address.port}"

    /** What the stand-in "mailed": one line per sign-in code. */
    val mailLog = mutableListOf<String>()

    private class Install(val id: String, var info: JSONObject, var email: String? = null,
                          val readMessages: MutableSet<String> = mutableSetOf())
    private class Msg(val fromAdmin: Boolean, val author: String, val body: String, val at: String)
    private class Thread(val id: String, val install: String, val kind: String, val title: String,
                         var status: String, var updatedAt: String, val messages: MutableList<Msg>, var seen: Int)
    private class Broadcast(val id: String, val title: String, val body: String, val ctaLabel: String,
                            val ctaUrl: String, val at: String)
    private class Code(val code: String, val until: Instant, var tries: Int = 0)
    class Share(val id: String, val install: String, val blob: ByteArray, val meta: String,
                val deleteToken: String, val expiresAt: Instant)

    private val installs = mutableMapOf<String, Install>()
    private val accounts = mutableMapOf<String, String>() // e-mail -> display name
    private val codes = mutableMapOf<String, Code>()
    private val broadcasts = mutableListOf<Broadcast>()
    private val threads = mutableMapOf<String, Thread>()
    val shares = mutableMapOf<String, Share>()
    private var banner: JSONObject? = null
    private var update: JSONObject? = null
    private val rnd = SecureRandom()

    private class Fail(val status: Int, val error: String) : Exception(error)

    // ---- operator actions ----
    @Synchronized fun broadcast(title: String, body: String, ctaLabel: String = "", ctaUrl: String = ""): String =
        newId().also { broadcasts += Broadcast(it, title, body, ctaLabel, ctaUrl, now()) }
    @Synchronized fun setBanner(title: String, body: String, url: String = "") {
        banner = JSONObject().put("title", title).put("body", body).put("url", url)
    }
    @Synchronized fun setUpdate(version: String, versionCode: Int, url: String, notes: String) {
        update = JSONObject().put("version", version).put("versionCode", versionCode).put("url", url).put("notes", notes)
    }
    @Synchronized fun supportReply(threadId: String, body: String, status: String = "answered") {
        val t = threads[threadId] ?: throw IllegalArgumentException("no thread $threadId")
        t.messages += Msg(true, "Support", body, now())
        t.status = status
        t.updatedAt = now()
    }
    @Synchronized fun threadIds(): List<String> = threads.keys.toList()
    @Synchronized fun isRegistered(installId: String) = installId in installs

    fun stop() = http.stop(0)

    // ---- request handling ----
    private fun handle(ex: HttpExchange) {
        val (status, body, type) = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            Triple(f.status, JSONObject().put("error", f.error).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            Triple(500, JSONObject().put("error", "server error").toString().toByteArray(), "application/json")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val m = ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        // The public share page: serves the ciphertext only; the key stays in the link's fragment.
        if (m == "GET" && path.startsWith("/s/")) {
            val s = shares[path.removePrefix("/s/")] ?: throw Fail(404, "not found")
            if (s.expiresAt.isBefore(Instant.now())) throw Fail(410, "expired")
            ex.responseHeaders.add("X-Share-Meta", s.meta)
            return Triple(200, s.blob, "application/octet-stream")
        }
        if (!path.startsWith("/api/v1/")) throw Fail(404, "not found")
        val p = path.removePrefix("/api/v1")
        val iid = ex.requestHeaders.getFirst("X-Install-Id")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "no install id")
        val json = { if (raw.isEmpty()) JSONObject() else runCatching { JSONObject(String(raw)) }.getOrElse { throw Fail(400, "bad json") } }
        // Check-in registers unknown installs; every other call needs a registered one.
        if (m == "POST" && p == "/checkin") return ok(checkin(iid, json()))
        val inst = installs[iid] ?: throw Fail(401, "unknown install")
        val seg = p.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        return when {
            m == "POST" && p == "/delete" -> ok(delete(inst, json().optBoolean("account")))
            m == "POST" && p == "/account/code" -> ok(sendCode(json().optString("email")))
            m == "POST" && p == "/account/verify" -> ok(verify(inst, json()))
            m == "POST" && p == "/account/signout" -> { inst.email = null; ok(JSONObject().put("ok", true)) }
            p == "/company" || p.startsWith("/company/") -> company(inst)
            m == "GET" && p == "/inbox" -> ok(inbox(inst))
            m == "POST" && seg.size == 3 && seg[0] == "inbox" && seg[2] == "read" -> {
                if (broadcasts.none { it.id == seg[1] }) throw Fail(404, "not found")
                inst.readMessages += seg[1]; ok(JSONObject().put("ok", true))
            }
            m == "POST" && p == "/threads" -> ok(newThread(inst, json()))
            m == "GET" && seg.size == 2 && seg[0] == "threads" -> ok(thread(inst, seg[1]))
            m == "POST" && seg.size == 3 && seg[0] == "threads" && seg[2] == "messages" -> {
                val t = ownThread(inst, seg[1])
                val body = json().optString("body").trim().ifEmpty { throw Fail(400, "empty") }
                t.messages += Msg(false, inst.email ?: "", body, now()); t.seen = t.messages.size
                t.status = "open"; t.updatedAt = now()
                ok(JSONObject().put("ok", true))
            }
            m == "POST" && p == "/shares" -> ok(newShare(inst, query["days"], ex.requestHeaders.getFirst("X-Share-Meta"), raw))
            m == "DELETE" && seg.size == 2 && seg[0] == "shares" -> {
                val s = shares[seg[1]] ?: throw Fail(404, "not found")
                if (s.deleteToken != ex.requestHeaders.getFirst("X-Delete-Token")) throw Fail(403, "bad token")
                shares.remove(s.id); ok(JSONObject().put("ok", true))
            }
            else -> throw Fail(404, "not found")
        }
    }

    private fun checkin(iid: String, req: JSONObject): JSONObject {
        val inst = installs.getOrPut(iid) { Install(iid, req) }.also { it.info = req }
        val r = JSONObject()
            .put("unread", unread(inst))
            .put("links", JSONObject().put("site", "/").put("privacy", "/privacy").put("deleteData", "/delete").put("legal", "/legal"))
        update?.let { r.put("update", it) }
        banner?.let { r.put("banner", it) }
        inst.email?.let { r.put("account", account(it)).put("company", refusedCompany()) }
        return r
    }

    private fun delete(inst: Install, account: Boolean): JSONObject {
        val email = inst.email
        installs.remove(inst.id)
        threads.values.removeAll { it.install == inst.id }
        shares.values.removeAll { it.install == inst.id }
        if (account && email != null) {
            accounts.remove(email)
            installs.values.filter { it.email == email }.forEach { it.email = null }
        }
        return JSONObject().put("ok", true)
    }

    private fun sendCode(email: String): JSONObject {
        val e = email.trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) throw Fail(400, "invalid email")
        val code = "%06d".format(rnd.nextInt(1_000_000))
        codes[e] = Code(code, Instant.now().plus(10, ChronoUnit.MINUTES))
        mailLog += "to $e: your sign-in code is $code"
        println("[vendor stand-in] mail to $e: sign-in code $code")
        return JSONObject().put("ok", true).put("minutes", 10)
    }

    private fun verify(inst: Install, req: JSONObject): JSONObject {
        val e = req.optString("email").trim().lowercase()
        val c = codes[e] ?: throw Fail(400, "invalid code")
        if (c.until.isBefore(Instant.now())) { codes.remove(e); throw Fail(400, "code expired") }
        if (c.code != req.optString("code").trim()) {
            // A handful of guesses, then the code is void.
            if (++c.tries >= 5) codes.remove(e)
            throw Fail(400, "invalid code")
        }
        codes.remove(e)
        accounts.getOrPut(e) { e.substringBefore('@') }
        inst.email = e
        return JSONObject().put("ok", true).put("account", account(e)).put("company", refusedCompany())
    }

    private fun account(email: String) = JSONObject().put("email", email).put("name", accounts[email] ?: "")

    // The company licence server is not rebuilt: it never confirms a licence.
    private fun refusedCompany() = JSONObject().put("active", false).put("error", "licence ended")

    private fun company(inst: Install): Nothing =
        if (inst.email == null) throw Fail(404, "no company") else throw Fail(403, "licence ended")

    private fun unread(inst: Install): Int =
        broadcasts.count { it.id !in inst.readMessages } +
            threads.values.count { it.install == inst.id && it.messages.size > it.seen }

    private fun inbox(inst: Install): JSONObject {
        val ms = JSONArray()
        broadcasts.sortedByDescending { it.at }.forEach { b ->
            ms.put(JSONObject().put("id", b.id).put("title", b.title).put("body", b.body).put("at", b.at)
                .put("read", b.id in inst.readMessages)
                .put("cta", if (b.ctaLabel.isBlank()) JSONObject.NULL else JSONObject().put("label", b.ctaLabel).put("url", b.ctaUrl)))
        }
        val ts = JSONArray()
        threads.values.filter { it.install == inst.id }.sortedByDescending { it.updatedAt }.forEach { t ->
            ts.put(JSONObject().put("id", t.id).put("kind", t.kind).put("title", t.title).put("status", t.status)
                .put("updatedAt", t.updatedAt).put("unread", t.messages.size - t.seen))
        }
        return JSONObject().put("messages", ms).put("threads", ts)
    }

    private fun newThread(inst: Install, req: JSONObject): JSONObject {
        val kind = req.optString("kind")
        if (kind !in setOf("bug", "idea", "question", "message")) throw Fail(400, "bad kind")
        val title = req.optString("title").trim()
        val body = req.optString("body").trim()
        if (title.isEmpty() || title.length > 160 || body.isEmpty() || body.length > 8000) throw Fail(400, "bad request")
        val first = buildString {
            append(body)
            req.optString("contact").takeIf { it.isNotBlank() }?.let { append("\n\nContact: ").append(it) }
            req.optString("diag").takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
        }
        val t = Thread(newId(), inst.id, kind, title, "new", now(), mutableListOf(Msg(false, inst.email ?: "", first, now())), 1)
        threads[t.id] = t
        return JSONObject().put("id", t.id)
    }

    private fun ownThread(inst: Install, id: String) =
        threads[id]?.takeIf { it.install == inst.id } ?: throw Fail(404, "not found")

    private fun thread(inst: Install, id: String): JSONObject {
        val t = ownThread(inst, id)
        t.seen = t.messages.size
        val ms = JSONArray()
        t.messages.forEach { ms.put(JSONObject().put("fromAdmin", it.fromAdmin).put("author", it.author).put("body", it.body).put("at", it.at)) }
        return JSONObject().put("id", t.id).put("kind", t.kind).put("title", t.title).put("status", t.status).put("messages", ms)
    }

    private fun newShare(inst: Install, days: String?, meta: String?, blob: ByteArray): JSONObject {
        val d = days?.toIntOrNull()?.takeIf { it in 1..30 } ?: throw Fail(400, "bad days")
        if (meta.isNullOrBlank()) throw Fail(400, "no meta")
        if (blob.isEmpty()) throw Fail(400, "empty")
        if (blob.size > 100 * 1024 * 1024) throw Fail(413, "too large")
        val s = Share(newId(), inst.id, blob, meta, newId() + newId(), Instant.now().plus(d.toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS))
        shares[s.id] = s
        return JSONObject().put("id", s.id).put("url", "/s/${s.id}").put("deleteToken", s.deleteToken).put("expiresAt", s.expiresAt.toString())
    }

    private fun ok(o: JSONObject) = Triple(200, o.toString().toByteArray(), "application/json; charset=utf-8")
    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
    private fun newId(): String = ByteArray(9).also { rnd.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    companion object {
        /** Starts on a free port of 127.0.0.1 (or [port]). */
        fun start(port: Int = 0): VendorServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val s = VendorServer(http)
            http.createContext("/") { s.handle(it) }
            http.start()
            return s
        }
    }
}
