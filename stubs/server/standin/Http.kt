// Stand-in servers' plumbing: a request, a response and cookie sessions over the JDK's HttpServer.
package standin

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Req(
    val host: String,
    val method: String,
    val path: String,
    val query: Map<String, List<String>>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /** url-encoded form fields of the body (every value of a repeated name, in order). */
    val form: Map<String, List<String>> by lazy {
        if (headers["content-type"].orEmpty().startsWith("application/x-www-form-urlencoded")) parse(String(body)) else emptyMap()
    }
    val cookies: Map<String, String> by lazy {
        headers["cookie"].orEmpty().split(';').mapNotNull { c ->
            c.trim().takeIf { '=' in it }?.let { it.substringBefore('=') to it.substringAfter('=') }
        }.toMap()
    }
    val text: String get() = String(body, Charsets.UTF_8)

    fun field(name: String): String? = form[name]?.firstOrNull()
    fun param(name: String): String? = query[name]?.firstOrNull()
    fun header(name: String): String? = headers[name.lowercase()]

    companion object {
        fun of(ex: HttpExchange, host: String): Req = Req(
            host = host,
            method = ex.requestMethod.uppercase(),
            path = ex.requestURI.rawPath,
            query = parse(ex.requestURI.rawQuery.orEmpty()),
            headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(", ") },
            body = ex.requestBody.readBytes(),
        )

        fun parse(raw: String): Map<String, List<String>> {
            val out = LinkedHashMap<String, MutableList<String>>()
            raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
                val k = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                val v = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                out.getOrPut(k) { mutableListOf() } += v
            }
            return out
        }
    }
}

class Resp(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
    val headers: MutableList<Pair<String, String>> = mutableListOf(),
) {
    fun header(name: String, value: String) = apply { headers += name to value }
    /**
     * Cookies set here carry only Path=/, with no HttpOnly, SameSite or expiry attribute, whereas
     * ASP.NET Core sets HttpOnly on its identity, session and antiforgery cookies.
     */
    fun cookie(name: String, value: String) = header("Set-Cookie", "$name=$value; Path=/")

    fun send(ex: HttpExchange) {
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", contentType)
        val empty = body.isEmpty() || ex.requestMethod.equals("HEAD", true)
        ex.sendResponseHeaders(status, if (empty) -1 else body.size.toLong())
        if (!empty) ex.responseBody.use { it.write(body) }
    }

    companion object {
        fun html(html: String, status: Int = 200) = Resp(status, html.toByteArray(), "text/html; charset=utf-8")
        fun json(json: String, status: Int = 200) = Resp(status, json.toByteArray(), "application/json; charset=utf-8")
        fun text(text: String, status: Int = 200) = Resp(status, text.toByteArray(), "text/plain; charset=utf-8")
        fun bytes(bytes: ByteArray, type: String, status: Int = 200) = Resp(status, bytes, type)
        fun redirect(location: String) = Resp(302, ByteArray(0), "text/html").header("Location", location)
    }
}

/** Cookie sessions of one server: the cookie's value → who logged in. */
class Sessions<T : Any>(private val cookie: String) {
    private val open = ConcurrentHashMap<String, T>()

    fun of(req: Req): T? = req.cookies[cookie]?.let(open::get)
    fun start(resp: Resp, who: T): Resp = UUID.randomUUID().toString().let { id -> open[id] = who; resp.cookie(cookie, id) }
    fun end(req: Req) { req.cookies[cookie]?.let(open::remove) }
}

fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Reads a seed file of the stand-in (stubs/data). */
fun seed(name: String): String = java.io.File(System.getProperty("standin.data", "stubs/data"), name).readText()
