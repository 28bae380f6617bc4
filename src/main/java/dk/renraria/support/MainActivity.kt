/*
 * Runs an on-demand support diagnostic on the device and shows the results as a set of cards plus
 * a copyable plain-text report. Tapping run first requests any missing location or
 * Bluetooth-connect permission, then starts the run whether or not it was granted. A single
 * background thread calls the collectors one after another. It posts each formatted card to the
 * main thread as soon as that collector returns. When all collectors are done it builds a
 * FullReport, stores it in lastReport, reveals the report and copy button, and colours the status
 * line. The copy button reads lastReport.
 */
package dk.renraria.support

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var runButton: Button
    private lateinit var status: TextView
    private lateinit var deviceCard: TextView
    private lateinit var networkCard: TextView
    private lateinit var westpayCard: TextView
    private lateinit var appsCard: TextView
    private lateinit var localDevicesCard: TextView
    private lateinit var lanCard: TextView
    private lateinit var report: TextView
    private lateinit var copyButton: Button
    private lateinit var versionFooter: TextView
    /**
     * Holds the finished report for copyReport. It is null before the first run and is cleared
     * again at the start of each run, so copying mid-run does nothing.
     */
    private var lastReport: FullReport? = null

    // Cached version string read once from PackageManager — used for both the
    // visible UI footer and embedded in the diagnostic report.
    private val appVersion: String by lazy {
        try {
            // PackageInfoCompat reads the version code below API 28 too; any exception here,
            // including a missing package, falls back to "v?" instead of crashing onCreate.
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo(packageName, 0)
            val code = PackageInfoCompat.getLongVersionCode(info)
            "v${info.versionName} (build $code)"
        } catch (e: Exception) {
            "v?"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        runButton = findViewById(R.id.runButton)
        status = findViewById(R.id.status)
        deviceCard = findViewById(R.id.deviceCard)
        networkCard = findViewById(R.id.networkCard)
        westpayCard = findViewById(R.id.westpayCard)
        localDevicesCard = findViewById(R.id.localDevicesCard)
        lanCard = findViewById(R.id.lanCard)
        appsCard = findViewById(R.id.appsCard)
        report = findViewById(R.id.report)
        copyButton = findViewById(R.id.copyButton)
        versionFooter = findViewById(R.id.versionFooter)

        // The report and copy button stay hidden until a run has produced a FullReport.
        report.visibility = View.GONE
        copyButton.visibility = View.GONE
        versionFooter.text = "NK Support · $appVersion"

        runButton.setOnClickListener { onRunClicked() }
        copyButton.setOnClickListener { copyReport() }
    }

    /**
     * Collects only the permissions that are both present on this API level and not yet granted.
     * Fine location is gated on API 27 (O_MR1) and BLUETOOTH_CONNECT on API 31 (S).
     */
    private fun onRunClicked() {
        val perms = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            perms += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            perms += Manifest.permission.BLUETOOTH_CONNECT
        }
        // With nothing to ask for, the run starts at once; otherwise it starts from
        // onRequestPermissionsResult once the user has answered.
        if (perms.isNotEmpty()) {
            requestPermissions(perms.toTypedArray(), PERMISSION_REQUEST)
        } else {
            runDiagnostics()
        }
    }

    /**
     * Only results carrying PERMISSION_REQUEST start a run; any other request code is just passed
     * to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            // Run regardless of the grant results.
            runDiagnostics()
        }
    }

    /**
     * Puts every card into its loading text and disables the run button. A second run cannot start
     * until the final posted block re-enables it.
     */
    private fun runDiagnostics() {
        runButton.isEnabled = false
        runButton.text = getString(R.string.running)
        status.text = getString(R.string.collecting)
        status.setTextColor(0xFF666666.toInt())
        deviceCard.text = "⏳ Henter device-info…"
        networkCard.text = "⏳ Tester netværk…"
        westpayCard.text = "⏳ Tester Westpay…"
        localDevicesCard.text = getString(R.string.card_local_loading)
        lanCard.text = getString(R.string.card_lan_loading)
        appsCard.text = getString(R.string.card_apps_loading)
        report.visibility = View.GONE
        copyButton.visibility = View.GONE
        lastReport = null

        // The collectors run strictly in sequence on this one thread, so a slow step such as the
        // LAN scan delays only the cards after it. Each result is posted to the UI right after it
        // arrives, so the cards fill in one by one.
        thread {
            val device = DeviceInfo.collect(this)
            postUi { deviceCard.text = formatDevice(device) }

            val network = NetworkInfoCollector.collect(this)
            postUi { networkCard.text = formatNetwork(network) }

            val westpay = WestpayCheck.run()
            postUi { westpayCard.text = formatWestpay(westpay) }

            val localDevices = LocalDevices.collect(this)
            postUi { localDevicesCard.text = formatLocalDevices(localDevices) }

            val apps = InstalledApps.collect(this)
            postUi { appsCard.text = formatApps(apps) }

            val lan = LanScan.run(this)
            postUi { lanCard.text = formatLan(lan) }

            // The report is assembled off the main thread from the same values already shown in
            // the cards. Only the finished object is handed over to the UI.
            val full = FullReport(
                device = device,
                network = network,
                westpay = westpay,
                localDevices = localDevices,
                lan = lan,
                installedApps = apps,
                appVersion = appVersion,
            )
            // All view changes and the lastReport assignment happen in this main-thread block, so
            // copyReport, which also runs on the main thread, never sees a half-built report.
            postUi {
                lastReport = full
                report.text = full.toPlainText()
                report.visibility = View.VISIBLE
                copyButton.visibility = View.VISIBLE
                runButton.isEnabled = true
                runButton.text = getString(R.string.run_again)
                // The green status needs Westpay ok and every backend ok; an empty backend list
                // counts as ok because all() on an empty list is true. Local devices, LAN and app
                // results never affect the colour.
                val overallOk = westpay.ok && network.backends.all { it.ok }
                if (overallOk) {
                    status.text = getString(R.string.status_ok)
                    status.setTextColor(0xFF2E7D32.toInt())
                } else {
                    status.text = getString(R.string.status_attention)
                    status.setTextColor(0xFFE65100.toInt())
                }
            }
        }
    }

    private fun formatDevice(d: DeviceSnapshot): String = buildString {
        appendLine("📱 Device")
        appendLine("${d.manufacturer} ${d.model}  ·  Android ${d.androidVersion}")
        appendLine("RAM: ${d.ramFreeMb}/${d.ramTotalMb} MB fri")
        // String.format with no locale uses the device default. For example, 12.345 GB prints as
        // "12.3" or, under a Danish locale, "12,3".
        appendLine("Disk: %.1f/%.1f GB fri".format(d.diskFreeGb, d.diskTotalGb))
        // A negative batteryPct is treated as unknown and shown as "ukendt". The charging suffix
        // is added independently of it.
        append("Batteri: ${if (d.batteryPct < 0) "ukendt" else "${d.batteryPct}%"}${if (d.isCharging) " (oplader)" else ""}")
    }

    private fun formatNetwork(n: NetworkSnapshot): String = buildString {
        appendLine("🌐 Netværk")
        // SSID line — show the SSID, or the note explaining why it is unavailable.
        val ssid = n.wifiSsid ?: n.wifiSsidNote?.let { "(ikke tilgængelig — $it)" } ?: ""
        // The SSID is appended only when transport is exactly "Wi-Fi" and the value is non-empty.
        // For example, "Wi-Fi" with "Shop" gives "Wi-Fi · Shop".
        val ssidSuffix = if (n.transport == "Wi-Fi" && ssid.isNotEmpty()) " · $ssid" else ""
        append("${n.transport}$ssidSuffix")
        // The signal line appears only when Wi-Fi link details were collected.
        n.wifi?.let {
            appendLine()
            append("Signal: ${it.rssiDbm} dBm (${it.signalLevel}) · ${it.linkSpeedMbps} Mbps")
        }
        appendLine()
        append("Lokal IP: ${n.localIp ?: "ukendt"}")
        appendLine()
        append("Offentlig IP: ${n.publicIp ?: "ukendt"}")
        appendLine()
        // One line per backend: latency when ok, otherwise the error text, or "ukendt" when the
        // error is null.
        val backendLines = n.backends.joinToString("\n") { b ->
            if (b.ok) "${b.name}: OK (${b.latencyMs} ms)"
            else "${b.name}: FEJL — ${b.error ?: "ukendt"}"
        }
        append(backendLines)
    }

    /**
     * trimEnd removes the trailing newline that appendLine leaves after the last listed app.
     */
    private fun formatApps(a: InstalledAppsSnapshot): String = buildString {
        appendLine("📦 POS-apps")
        when {
            !a.canEnumerate -> append("(kunne ikke liste pakker)")
            a.pos.isEmpty() -> append("Ingen kendte POS-apps fundet (${a.total} pakker total)")
            else -> {
                // At most eight apps are listed. With 11, eight lines are printed followed by "…og
                // 3 mere".
                a.pos.take(8).forEach { app ->
                    appendLine("${app.label} · v${app.versionName}")
                }
                if (a.pos.size > 8) append("…og ${a.pos.size - 8} mere (se rapport)")
            }
        }
    }.trimEnd()

    /**
     * The heading symbol follows w.ok alone, while the two port lines show each reachability flag
     * separately.
     */
    private fun formatWestpay(w: WestpayResult): String = buildString {
        appendLine("${if (w.ok) "✓" else "⚠"} Westpay")
        appendLine(w.status())
        appendLine("Port 36598 (auth): ${if (w.spdhReachable) "OK" else "BLOKERET"}")
        appendLine("Port 11050 (cfg):  ${if (w.pplReachable) "OK" else "BLOKERET"}")
        // An empty banner is shown as "(intet svar)" instead of a blank value.
        append(if (w.ftpBanner.isNotEmpty()) "Banner: ${w.ftpBanner}" else "Banner: (intet svar)")
    }

    private fun formatLocalDevices(l: LocalDeviceSnapshot): String = buildString {
        appendLine("🔌 Lokale enheder")
        // Bluetooth line — distinguishes off, permission denied and no paired devices.
        when {
            !l.bluetoothEnabled -> append("Bluetooth: SLUKKET")
            !l.bluetoothPermissionGranted -> append("Bluetooth: tændt (rettighed afslået)")
            l.pairedBluetooth.isEmpty() -> append("Bluetooth: tændt, ingen parrede enheder")
            else -> {
                append("Bluetooth: ${l.pairedBluetooth.size} parret")
                // Lists at most five paired devices, each on its own indented line; the remainder
                // is summarised as a count.
                l.pairedBluetooth.take(5).forEach { dev ->
                    append("\n  · ${dev.name} (${dev.deviceClass})")
                }
                if (l.pairedBluetooth.size > 5) append("\n  · …og ${l.pairedBluetooth.size - 5} mere (se rapport)")
            }
        }
        appendLine()
        when {
            l.usbDevices.isEmpty() -> append("USB: ingen tilsluttet")
            else -> {
                // Danish plural: exactly one device gives "enhed", and two or more give "enheder".
                // The empty case is handled above.
                append("USB: ${l.usbDevices.size} enhed${if (l.usbDevices.size == 1) "" else "er"}")
                l.usbDevices.take(5).forEach { dev ->
                    append("\n  · ${dev.name} (${dev.deviceClass})")
                }
                if (l.usbDevices.size > 5) append("\n  · …og ${l.usbDevices.size - 5} mere (se rapport)")
            }
        }
    }

    private fun formatLan(l: LanScanResult): String = buildString {
        appendLine("📡 Lokalt netværk")
        when {
            // A skipped scan takes precedence over results; a null skipReason falls back to
            // "Sprunget over".
            l.skipped -> append(l.skipReason ?: "Sprunget over")
            l.findings.isEmpty() -> append("Subnet ${l.subnet} · ingen kendte enheder fundet (${l.durationMs} ms)")
            else -> {
                append("Subnet ${l.subnet} · ${l.findings.size} fund (${l.durationMs} ms)")
                l.findings.take(8).forEach { f ->
                    // Show the port only when it is positive.
                    val portTag = if (f.port > 0) ":${f.port}" else ""
                    append("\n  · [${f.kind}] ${f.host}$portTag")
                }
                if (l.findings.size > 8) append("\n  · …og ${l.findings.size - 8} mere (se rapport)")
            }
        }
    }

    /**
     * Returns silently when no report exists yet. Otherwise it regenerates the text from
     * lastReport instead of reading the TextView.
     */
    private fun copyReport() {
        val text = lastReport?.toPlainText() ?: return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("NK-SUPPORT", text))
        Toast.makeText(this, "Rapport kopieret", Toast.LENGTH_SHORT).show()
    }

    /**
     * Every block goes to the main looper's queue in call order, so the card updates and the final
     * block are applied in the order the background thread posted them.
     */
    private fun postUi(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private companion object {
        /**
         * Compared in onRequestPermissionsResult to recognise the result of the request made in
         * onRunClicked.
         */
        const val PERMISSION_REQUEST = 7421
    }
}
