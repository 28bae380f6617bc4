/*
 * Probes two TCP ports on one host and reads a greeting line from the configuration port. run
 * connects to each port with a five-second timeout and fetches the banner only if the
 * configuration port answered. It flags the banner valid when it begins with 2 followed by two
 * digits, so an empty banner is invalid.
 */
package dk.renraria.support

import java.net.InetSocketAddress
import java.net.Socket

object WestpayCheck {

    private const val WESTPAY_IP = "203.0.113.10"
    private const val PORT_CONFIG = 11050
    private const val PORT_AUTH = 36598
    private const val TIMEOUT_MS = 5000

    fun run(): WestpayResult {
        // The nk.westpay.host system property overrides the built-in address.
        val host = System.getProperty("nk.westpay.host", WESTPAY_IP)
        val spdhReachable = canConnect(host, PORT_AUTH, TIMEOUT_MS)
        val pplReachable  = canConnect(host, PORT_CONFIG, TIMEOUT_MS)
        val banner = if (pplReachable) readBanner(host, PORT_CONFIG, TIMEOUT_MS) else ""
        val validBanner = Regex("""^2[0-9][0-9].*""").matches(banner)
        return WestpayResult(spdhReachable, pplReachable, banner, validBanner)
    }

    private fun canConnect(host: String, port: Int, timeoutMs: Int): Boolean =
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }

    private fun readBanner(host: String, port: Int, timeoutMs: Int): String =
        try {
            Socket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                val reader = socket.getInputStream().bufferedReader()
                // Giv serveren tid til at sende banneret før vi tjekker
                Thread.sleep(800)
                // ready() returns false if nothing arrived during the 800 ms wait, so the banner
                // is empty instead of the call blocking.
                if (reader.ready()) reader.readLine() ?: "" else ""
            }
        } catch (e: Exception) {
            ""
        }
}
