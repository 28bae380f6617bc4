/*
 * Gathers a network snapshot: the active transport, Wi-Fi name and radio details when on Wi-Fi,
 * the first local IPv4 address, the public IP and the latency to each backend. collect runs these
 * steps one after another on the calling thread. Its HTTP requests block until they answer or time
 * out, so collect belongs off the main thread. The probes catch their own exceptions and return
 * null or an error text instead of ending the collection. No state is kept between calls.
 */
package dk.renraria.support

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL

/**
 * Samler netværks-info: forbindelsestype, IP, WiFi SSID (best-effort),
 * public IP og latency til backends.
 *
 * SSID kræver ACCESS_FINE_LOCATION. Vi laver ingen runtime-prompt — hvis
 * rettigheden mangler returneres en årsag i stedet for SSID.
 */
object NetworkInfoCollector {

    /**
     * The timeout is applied separately to connecting and to reading, so one request can wait
     * about 10 s before giving up.
     */
    private const val HTTP_TIMEOUT_MS = 5000
    private const val IPIFY_URL = "https://api.ipify.org"

    /** Backends der måles latency mod; each URL can be set by its system property. */
    private val DEFAULT_BACKENDS get() = listOf(
        "NK POS" to System.getProperty("nk.backend.nkpos.url", "https://pos.vendor.example"),
        "SKpos backend" to System.getProperty("nk.backend.skpos.url", "https://server.partner.example"),
        "Westpay Cloud" to System.getProperty("nk.backend.westpaycloud.url", "https://api.westpay.se"),
    )

    fun collect(ctx: Context): NetworkSnapshot {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }

        // Wi-Fi is tested before cellular, so a network reporting both transports is labelled
        // Wi-Fi. No active network or no capabilities gives "Ingen forbindelse".
        val connType = when {
            caps == null -> "Ingen forbindelse"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobil"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Ukendt"
        }

        // Both Wi-Fi reads are gated on this label text, so renaming "Wi-Fi" above would silently
        // skip them.
        val (ssid, ssidReason) = if (connType == "Wi-Fi") readWifiSsid(ctx) else null to null
        val wifi = if (connType == "Wi-Fi") readWifiDetails(ctx) else null

        val localIp = firstLocalIpv4()
        val publicIp = fetchPublicIp()

        // DEFAULT_BACKENDS is a getter, so the system properties are reread on every collect and a
        // runtime override applies on the next call. Backends are probed sequentially.
        val checks = DEFAULT_BACKENDS.map { (name, url) -> measureBackend(name, url) }

        return NetworkSnapshot(
            transport = connType,
            wifiSsid = ssid,
            wifiSsidNote = ssidReason,
            wifi = wifi,
            localIp = localIp,
            publicIp = publicIp,
            backends = checks,
        )
    }

    /**
     * Best-effort radio-detaljer for Wi-Fi. Fejler stille og returnerer null.
     */
    private fun readWifiDetails(ctx: Context): WifiDetails? {
        return try {
            val wm = ctx.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            val info = wm.connectionInfo ?: return null
            // A networkId of -1 means no configured network is associated, so there are no radio
            // details to report.
            if (info.networkId == -1) return null
            WifiDetails(
                rssiDbm = info.rssi,
                linkSpeedMbps = info.linkSpeed,
                frequencyMhz = info.frequency,
                signalLevel = bucketRssi(info.rssi),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Bucket RSSI i klar tekst.
     */
    private fun bucketRssi(rssi: Int): String = when {
        // Thresholds are checked from strongest down. -70 dBm fails -65 but passes -75, giving
        // "OK"; -90 falls through to "Meget svag".
        rssi >= -65 -> "Stærk"
        rssi >= -75 -> "OK"
        rssi >= -85 -> "Svag"
        else -> "Meget svag"
    }

    /**
     * Returnerer (ssid, årsag). Hvis SSID ikke kan læses er ssid null og
     * årsagen udfyldt; ellers er årsagen null.
     */
    @Suppress("DEPRECATION")
    private fun readWifiSsid(ctx: Context): Pair<String?, String?> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val granted = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // The permission is only checked on 8.1 and later; older versions go straight to
            // reading the SSID.
            if (!granted) return null to "kræver lokationsrettighed"
        }
        return try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null to "Wi-Fi-service ikke tilgængelig"
            val info = wm.connectionInfo ?: return null to "ingen aktiv Wi-Fi-info"
            val raw = info.ssid ?: return null to "OS returnerede tom SSID"
            // Almindeligt format: "SSID" med anførselstegn. <unknown ssid>
            // når OS skjuler den uden location-rettigheder.
            val clean = raw.trim('\"')
            // trim strips quotes from both ends, so a quoted Cafe becomes Cafe. The listed cases
            // are values this code treats as unreadable, and each maps to its own reason.
            when {
                clean.isEmpty() -> null to "tom SSID fra OS"
                clean == "<unknown ssid>" -> null to "OS skjulte SSID (rettighed?)"
                clean == "0x" -> null to "OS returnerede 0x"
                else -> clean to null
            }
        } catch (e: Exception) {
            // The exception message becomes the reason, with a fixed text if it is null, so
            // exactly one element of the pair stays non-null.
            null to (e.message ?: "ukendt fejl")
        }
    }

    private fun firstLocalIpv4(): String? = try {
        // Takes the first IPv4 address in enumeration order across interfaces that are up and not
        // loopback. That address need not belong to the active network chosen in collect.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (e: Exception) { null }

    private fun fetchPublicIp(): String? {
        return try {
            // The nk.ipify.url system property can replace the default endpoint.
            val conn = URL(System.getProperty("nk.ipify.url", IPIFY_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = HTTP_TIMEOUT_MS
            conn.readTimeout = HTTP_TIMEOUT_MS
            conn.requestMethod = "GET"
            val code = conn.responseCode
            try {
                // Only a 2xx body counts; it is trimmed, and a blank body becomes null. The
                // finally disconnects once a response code has been received.
                if (code in 200..299) {
                    conn.inputStream.bufferedReader().use { it.readText() }.trim().takeIf { it.isNotEmpty() }
                } else null
            } finally { conn.disconnect() }
        } catch (e: Exception) { null }
    }

    private fun measureBackend(name: String, baseUrl: String): BackendCheck {
        // The clock starts before the URL is parsed, so the latency covers connection setup plus
        // the HEAD round trip. The integer division truncates, so 123_456_789 ns becomes 123 ms.
        val start = System.nanoTime()
        return try {
            // HEAD request mod base-URL'en; 2xx/3xx tæller som svar.
            val url = URL(baseUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = HTTP_TIMEOUT_MS
            conn.readTimeout = HTTP_TIMEOUT_MS
            conn.requestMethod = "HEAD"
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            val ms = (System.nanoTime() - start) / 1_000_000
            conn.disconnect()
            // Redirects are followed, and 3xx still counts as reachable. Any other status is
            // reported as "HTTP <code>" with no latency.
            if (code in 200..399) {
                BackendCheck(name, baseUrl, ms, error = null)
            } else {
                BackendCheck(name, baseUrl, latencyMs = null, error = "HTTP $code")
            }
        } catch (e: Exception) {
            BackendCheck(name, baseUrl, latencyMs = null, error = e.message ?: "ukendt fejl")
        }
    }
}
