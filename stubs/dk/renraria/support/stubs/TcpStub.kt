// Stand-in, for runs and tests on this machine, for the TCP peers NK Support probes: the Westpay
// gateway's two ports and an ESC/POS printer's raw port. Loopback only.
package dk.renraria.support.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Accepts connections on [host]:[port]; sends [greeting] as one CRLF-ended line on each, then closes it. */
class TcpStub(host: String, port: Int, private val greeting: String? = null) : Closeable {

    private val server = ServerSocket()

    init {
        val address = InetAddress.getByName(host)
        require(address.isLoopbackAddress) { "stubs listen on loopback only, not $host" }
        server.reuseAddress = true
        server.bind(InetSocketAddress(address, port))
        thread(isDaemon = true, name = "stub $host:$port") {
            while (!server.isClosed) {
                try {
                    server.accept().use { socket ->
                        greeting?.let { socket.getOutputStream().write("$it\r\n".toByteArray()) }
                    }
                } catch (_: Exception) { /* closed, or the peer went away */ }
            }
        }
    }

    override fun close() = server.close()

    companion object {
        const val WESTPAY_GREETING = "220 Westpay gateway ready"

        /** The Westpay gateway: the authorisation port 36598, and the config port 11050, which greets as an FTP server does. */
        fun westpay(host: String): Closeable {
            val auth = TcpStub(host, 36598)
            val config = TcpStub(host, 11050, WESTPAY_GREETING)
            return Closeable { auth.close(); config.close() }
        }

        /** An ESC/POS printer's raw port 9100. */
        fun printer(host: String) = TcpStub(host, 9100)
    }
}
