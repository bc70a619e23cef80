// Stand-in for the app's backend, which is not to be had here: a small HTTP server on the loopback
// address (JDK HttpServer and Gson) with its state in memory, seeded from seed.json beside it. Every
// answer is computed from that state, in the JSON shapes the app's models read. Tests start it
// in-process on a free port; the README's command starts it for a run of the app.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class BackendServer(private val requestedPort: Int = 0) {

    val state: State = State.seeded()
    private lateinit var http: HttpServer
    private val routes = mutableListOf<Route>()

    /** The address the app's base-URL setting points at, ending in `/`. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    class Request(
        val method: String,
        val path: String,
        val params: List<String>,
        val query: Map<String, String>,
        val body: JsonObject,
        val user: State.User?,
        /** The body as sent, for form and multipart bodies (AuthEndpoints reads them). */
        val raw: ByteArray = ByteArray(0),
        val contentType: String = ""
    )

    class Reply(val code: Int, val body: String, val type: String = "application/json", val bytes: ByteArray = body.toByteArray())

    private class Route(val method: String, val pattern: Regex, val handler: (Request) -> Reply)

    fun route(method: String, pattern: String, handler: (Request) -> Reply) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun start(): BackendServer {
        Endpoints.register(this)
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            message(500, "Server error: ${e.message}")
        }
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val rawBytes = exchange.requestBody.readBytes()
        val raw = rawBytes.toString(Charsets.UTF_8)
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        for (route in routes) {
            if (route.method != method) continue
            val match = route.pattern.matchEntire(path) ?: continue
            val type = contentType
            val body = when {
                raw.isBlank() -> JsonObject()
                type.startsWith("multipart/form-data") -> JsonObject().apply {
                    multipart(rawBytes, type).forEach { (name, part) -> addProperty(name, part.second.toString(Charsets.UTF_8)) }
                }
                !type.startsWith("application/json") -> JsonObject()
                else -> JsonParser.parseString(raw).asJsonObject
            }
            val request = Request(
                method, path, match.groupValues.drop(1),
                form(exchange.requestURI.rawQuery), body, state.userByToken(token), rawBytes, contentType
            )
            return route.handler(request)
        }
        return message(404, "Not found: $method $path")
    }

    companion object {
        val gson = Gson()

        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** A query or form body, by key; the values of a repeated key joined by commas. */
        fun form(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.contains('=') }.map {
                val (key, value) = it.split('=', limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }.groupBy({ it.first }, { it.second }).mapValues { it.value.joinToString(",") }

        /** A multipart/form-data body: per part name, its file name (if any) and its bytes. */
        fun multipart(raw: ByteArray, contentType: String): Map<String, Pair<String?, ByteArray>> {
            val boundary = contentType.substringAfter("boundary=", "").trim('"')
            if (boundary.isEmpty()) return emptyMap()
            val text = String(raw, Charsets.ISO_8859_1)
            return text.split("--$boundary").mapNotNull { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                if (head.isEmpty()) return@mapNotNull null
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                name to (file to body.toByteArray(Charsets.ISO_8859_1))
            }.toMap()
        }

        fun json(code: Int, body: Any): Reply = Reply(code, gson.toJson(body))

        fun message(code: Int, text: String): Reply = json(code, mapOf("message" to text))

        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Backend stand-in listening at ${server.url}")
        }
    }
}
