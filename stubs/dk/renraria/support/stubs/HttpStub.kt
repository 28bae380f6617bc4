// Stand-in, for runs and tests on this machine, for the HTTP servers NK Support talks to: the
// public-IP service, the three backends and a Worldline terminal's REST API. Loopback only.
package dk.renraria.support.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class HttpStub(host: String, port: Int = 0, private val handle: (HttpExchange) -> Unit) : Closeable {

    private val server: HttpServer

    init {
        val address = InetAddress.getByName(host)
        require(address.isLoopbackAddress) { "stubs listen on loopback only, not $host" }
        server = HttpServer.create(InetSocketAddress(address, port), 0)
        server.createContext("/") { exchange -> exchange.use(handle) }
        server.start()
    }

    /** The base URL, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** The public-IP service: GET answers with the caller's address as plain text. */
        fun publicIp(host: String) = HttpStub(host) { it.respond(200, it.remoteAddress.address.hostAddress) }

        /** A backend: answers every request (the app sends HEAD) with [status] and no body. */
        fun backend(host: String, status: Int = 200, port: Int = 0) = HttpStub(host, port) { it.respond(status, null) }

        /**
         * A Worldline terminal on its port 8080: GET /api/v2/DeviceInformation asks for
         * authentication (401) when the request has no Authorization header.
         */
        fun worldline(host: String) = HttpStub(host, 8080) {
            when {
                it.requestURI.path != "/api/v2/DeviceInformation" -> it.respond(404, null)
                it.requestHeaders.getFirst("Authorization") == null -> {
                    it.responseHeaders.add("WWW-Authenticate", "Basic realm=\"terminal\"")
                    it.respond(401, null)
                }
                else -> it.respond(200, """{"deviceType":"stub terminal"}""")
            }
        }

        private fun HttpExchange.respond(status: Int, body: String?) {
            val bytes = body?.toByteArray() ?: ByteArray(0)
            val noBody = body == null || requestMethod == "HEAD"
            sendResponseHeaders(status, if (noBody) -1 else bytes.size.toLong())
            if (!noBody) responseBody.write(bytes)
        }
    }
}
