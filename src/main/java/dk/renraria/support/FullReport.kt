/*
 * Turns the results of several separate diagnostic scans into one readable support report. The
 * scans are held together in an immutable data class. toPlainText builds the report in a fixed
 * order: a header, then device, network, payment-server reachability, Bluetooth and USB devices,
 * installed POS apps and finally LAN findings, all written into one StringBuilder. Missing or
 * unknown values are replaced with Danish fallback text, so every section always produces output.
 * The timestamp defaults to when the object was created, not when the text is rendered.
 */
package dk.renraria.support

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Komplet support-rapport — samlet perspektiv på alle scanninger.
 */
data class FullReport(
    val device: DeviceSnapshot,
    val network: NetworkSnapshot,
    val westpay: WestpayResult,
    val localDevices: LocalDeviceSnapshot,
    val lan: LanScanResult,
    val installedApps: InstalledAppsSnapshot,
    val appVersion: String,
    val timestamp: Date = Date()
) {
    fun toPlainText(): String {
        val sb = StringBuilder()
        // SimpleDateFormat is not thread-safe, so a new formatter is created on each call instead
        // of being shared.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(timestamp)
        sb.appendLine("=== NK SUPPORT-DIAGNOSE ===")
        sb.appendLine("App version: $appVersion")
        sb.appendLine("Tidspunkt:   $stamp")
        sb.appendLine()

        sb.appendLine("--- Device ---")
        sb.appendLine("Producent:    ${device.manufacturer}")
        sb.appendLine("Model:        ${device.model}")
        sb.appendLine("Android:      ${device.androidVersion} (SDK ${device.androidSdk})")
        sb.appendLine("RAM:          ${device.ramFreeMb} / ${device.ramTotalMb} MB fri")
        // String.format uses the default locale, so a Danish device prints a decimal comma, for
        // example 12.34 becomes "12,3".
        sb.appendLine("Disk:         %.1f / %.1f GB fri".format(device.diskFreeGb, device.diskTotalGb))
        // A negative batteryPct means the level is unknown. For example, -1 gives "ukendt", while
        // 80 with charging on gives "80% (oplader)".
        sb.appendLine("Batteri:      ${if (device.batteryPct < 0) "ukendt" else "${device.batteryPct}%"}${if (device.isCharging) " (oplader)" else ""}")
        sb.appendLine()

        sb.appendLine("--- Netværk ---")
        sb.appendLine("Forbindelse:  ${network.transport}")
        // Falls back in order: the SSID itself, then the note in parentheses, then the bare "not
        // available" text.
        val ssid = network.wifiSsid
            ?: network.wifiSsidNote?.let { "ikke tilgængelig ($it)" }
            ?: "ikke tilgængelig"
        sb.appendLine("Wi-Fi SSID:   $ssid")
        val wifi = network.wifi
        if (wifi != null) {
            // Ranges are inclusive. For example, 5180 maps to "5 GHz", while 5910 falls in the gap
            // between the ranges and prints "5910 MHz"; zero or negative values print "ukendt
            // bånd".
            val band = when (wifi.frequencyMhz) {
                in 2400..2500 -> "2.4 GHz"
                in 4900..5900 -> "5 GHz"
                in 5925..7125 -> "6 GHz"
                else -> if (wifi.frequencyMhz > 0) "${wifi.frequencyMhz} MHz" else "ukendt bånd"
            }
            sb.appendLine("Wi-Fi signal: ${wifi.rssiDbm} dBm (${wifi.signalLevel}) · $band")
            sb.appendLine("Wi-Fi speed:  ${wifi.linkSpeedMbps} Mbps")
        }
        sb.appendLine("Lokal IP:     ${network.localIp ?: "ukendt"}")
        sb.appendLine("Offentlig IP: ${network.publicIp ?: "ukendt (offline?)"}")
        
        network.backends.forEach { backend ->
            val status = if (backend.ok) "OK (${backend.latencyMs} ms)" else "FEJL (${backend.error ?: "ukendt"})"
            // padEnd only pads and never truncates, so names longer than 15 characters push the
            // status out of alignment.
            sb.appendLine("${backend.name.padEnd(15)} $status")
        }
        sb.appendLine()

        sb.appendLine("--- Westpay (nye servere fra 2026-07-01) ---")
        sb.appendLine("Status:       ${westpay.status()}")
        sb.appendLine("SPDH 36598:   ${if (westpay.spdhReachable) "OK" else "BLOKERET"}")
        sb.appendLine("PPL  11050:   ${if (westpay.pplReachable) "OK" else "BLOKERET"}")
        sb.appendLine("FTP banner:   ${westpay.ftpBanner.ifEmpty { "(ingen)" }}")
        sb.appendLine()

        sb.appendLine("--- Lokale enheder ---")
        // The disabled check comes first, so a missing permission is reported only while Bluetooth
        // is on.
        if (!localDevices.bluetoothEnabled) {
            sb.appendLine("Bluetooth:    SLUKKET")
        } else if (!localDevices.bluetoothPermissionGranted) {
            sb.appendLine("Bluetooth:    tændt (rettighed afslået — kan ikke liste parrede)")
        } else {
            // The Danish plural suffix is added for every count except 1, so 0 gives "enheder".
            sb.appendLine("Bluetooth:    tændt, ${localDevices.pairedBluetooth.size} parret enhed${if (localDevices.pairedBluetooth.size == 1) "" else "er"}")
            localDevices.pairedBluetooth.forEach {
                sb.appendLine("  · ${it.name} (${it.deviceClass}, ${it.address})")
            }
        }
        if (localDevices.usbDevices.isEmpty()) {
            sb.appendLine("USB:          ingen tilsluttet")
        } else {
            sb.appendLine("USB:          ${localDevices.usbDevices.size} enhed${if (localDevices.usbDevices.size == 1) "" else "er"}")
            localDevices.usbDevices.forEach {
                // IDs are printed as zero-padded uppercase hex, for example 1027 becomes "0403".
                sb.appendLine("  · ${it.name} [VID:%04X PID:%04X] (${it.deviceClass})".format(it.vendorId, it.productId))
            }
        }
        sb.appendLine()

        sb.appendLine("--- Installerede POS-apps ---")
        // Refused enumeration is checked before emptiness, so an empty list caused by refusal is
        // not reported as "no POS apps found".
        if (!installedApps.canEnumerate) {
            sb.appendLine("(kunne ikke liste — QUERY_ALL_PACKAGES afvist)")
        } else if (installedApps.pos.isEmpty()) {
            sb.appendLine("(ingen kendte POS-apps fundet — total ${installedApps.total} pakker på enheden)")
        } else {
            installedApps.pos.forEach { app ->
                val tag = if (app.isSystem) " [system]" else ""
                sb.appendLine("${app.label}$tag")
                sb.appendLine("  ${app.packageName} · v${app.versionName} (build ${app.versionCode})")
            }
        }
        sb.appendLine()

        sb.appendLine("--- Lokalt netværk ---")
        if (lan.skipped) {
            // When the scan was skipped, only the reason is written, with no subnet or findings
            // lines.
            sb.appendLine(lan.skipReason.toString())
        } else {
            sb.appendLine("Subnet:       ${lan.subnet} (scannet på ${lan.durationMs} ms)")
            if (lan.findings.isEmpty()) {
                sb.appendLine("Fund:         intet fundet")
            } else {
                sb.appendLine("Fund:         ${lan.findings.size}")
                lan.findings.forEach {
                    // A port of zero or less is left out, for example a port of 80 gives
                    // "host:80".
                    val port = if (it.port > 0) ":${it.port}" else ""
                    sb.appendLine("  · [${it.kind}] ${it.host}$port — ${it.detail}")
                }
            }
        }

        // Unlike the other sections, the LAN section ends without a blank line.
        return sb.toString()
    }
}
