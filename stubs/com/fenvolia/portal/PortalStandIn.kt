// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** One HTTP request as the routes see it. */
class Call(val method: String, val path: String, val query: Map<String, String>, val token: String?,
           val contentType: String, val body: ByteArray) {
    fun json(): JSONObject =
        if (body.isEmpty()) JSONObject() else runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: fail("invalid")
}

class Answer(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        fun json(o: JSONObject, status: Int = 200) = Answer(status, "application/json; charset=utf-8", o.toString().toByteArray())
    }
}

/**
 * The stand-in portal: an HTTP/JSON server on 127.0.0.1 with the endpoints the app calls
 * (/api/version, /api/auth, /api/contour, /api/catalog, /api/listings, uploads, /api/media,
 * /api/templates, /api/fx, /api/ai/…), over in-memory state seeded from the app's DemoData.
 */
object PortalStandIn {
    private val lock = Any()
    private var portal = Portal()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts on 127.0.0.1 ([port] 0 = any free one) and answers the base URL; a running server is kept. */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return "http://127.0.0.1:${it.address.port}" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "portal-stand-in").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        server = s
        pool = p
        return "http://127.0.0.1:${s.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Back to the seed state: every record, upload and session is dropped. */
    fun reset() {
        synchronized(lock) { portal = Portal() }
    }

    private fun serve(ex: HttpExchange) {
        val answer = try {
            val length = ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0L
            if (length > MAX_UPLOAD + 1_000_000) fail("too-large")
            val body = ex.requestBody.readNBytes(MAX_UPLOAD + 1_000_000)
            val call = Call(
                ex.requestMethod.uppercase(), ex.requestURI.path.replace(Regex("/+"), "/").trimEnd('/').ifBlank { "/" },
                query(ex.requestURI.rawQuery),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
                ex.requestHeaders.getFirst("Content-Type").orEmpty(), body,
            )
            synchronized(lock) { route(portal, call) }
        } catch (e: PortalError) {
            Answer.json(obj("error" to e.code), e.status)
        } catch (e: Exception) {
            Answer.json(obj("error" to "server", "detail" to e.toString()), 500)
        }
        ex.responseHeaders.add("Content-Type", answer.type)
        ex.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        if (answer.body.isNotEmpty()) ex.responseBody.use { it.write(answer.body) }
        ex.close()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotBlank() }.associate {
        val (k, v) = (it.split("=", limit = 2) + "").take(2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun route(p: Portal, c: Call): Answer {
        val get = c.method == "GET"
        val post = c.method == "POST"
        fun viewer() = p.session(c.token)
        fun signedIn() = viewer() ?: fail("unauth")
        return when {
            c.path == "/api/version" && get ->
                Answer.json(obj("app" to "fenvolia", "name" to "Fenvolia portal stand-in", "version" to "stand-in-1", "revision" to p.revision))
            c.path == "/api/auth" && post -> auth(p, c.json().s("action"), c.json(), c.token)
            c.path == "/api/contour" && get -> {
                val since = c.query["since"]?.toIntOrNull()
                val uid = viewer()
                if (since != null && since == p.revision) Answer.json(obj("unchanged" to true, "revision" to p.revision))
                else Answer.json(p.snapshot(uid, c.query["catalog"] != "0"))
            }
            c.path == "/api/contour" && post -> {
                val uid = viewer()
                val body = c.json()
                val action = body.optJSONObject("action") ?: body
                val extra = p.act(uid, action)
                val snap = p.snapshot(uid, false)
                extra?.keyList()?.forEach { snap.put(it, extra.get(it)) }
                Answer.json(snap)
            }
            c.path == "/api/catalog" && post -> Answer.json(p.search(c.json(), viewer()))
            (c.path == "/api/catalog" || c.path == "/api/listings") && get -> {
                val ids = c.query["ids"].orEmpty().split(",").filter { it.isNotBlank() }
                if (ids.isEmpty()) Answer.json(p.search(JSONObject(c.query as Map<*, *>), viewer()))
                else p.byIds(ids, viewer()).let { Answer.json(obj("listings" to it, "total" to it.size)) }
            }
            c.path.startsWith("/api/listings/") && get -> {
                val id = c.path.removePrefix("/api/listings/")
                val l = p.listing(id)?.takeIf { p.visible(it, viewer()) } ?: fail("not-found")
                Answer.json(obj("listing" to p.publicListing(l)))
            }
            c.path in setOf("/api/photo", "/api/uploads", "/api/public-url") && post ->
                Answer.json(p.upload(signedIn(), c.body, c.contentType))
            c.path.startsWith("/api/media/") && get -> {
                val m = p.media[c.path.removePrefix("/api/media/")] ?: fail("not-found")
                Answer(200, m.mime, m.data)
            }
            c.path == "/api/templates" && post -> Answer.json(p.uploadTemplate(signedIn(), c.body, c.contentType))
            c.path == "/api/fx" && get -> Answer.json(fxTable())
            c.path.startsWith("/api/ai/") && post -> Answer.json(p.ai(c.path, viewer(), c.json()))
            else -> fail("not-found")
        }
    }

    /** POST /api/auth {action: "login", login, password} → {token, user}; {action: "logout"} ends the bearer's token. */
    private fun auth(p: Portal, action: String, body: JSONObject, token: String?): Answer = when (action) {
        "login" -> {
            val (t, user) = p.login(body.s("login"), body.s("password"))
            Answer.json(obj("token" to t, "user" to user, "userId" to user.s("id")))
        }
        "logout" -> {
            if (!token.isNullOrBlank()) p.tokens.remove(token)
            Answer.json(obj("ok" to true))
        }
        else -> fail("invalid")
    }
}

/** Runs the stand-in on its own: `main [port]` (default 8787), until the process is stopped. */
fun main(args: Array<String>) {
    val url = PortalStandIn.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Fenvolia portal stand-in on $url")
    CountDownLatch(1).await()
}
