/*
 * Checks the wording of FullReport.toPlainText on fixed snapshots. The companion's report builds a
 * report from plain defaults, so each test, and CollectorsTest, swaps in only the part it checks.
 * The Westpay result and the version are fixed.
 */
package dk.renraria.support

import org.junit.Assert.assertTrue
import org.junit.Test

class FullReportTest {

    @Test
    fun bandsFollowTheFrequency() {
        // 2412, 5180 and 6115 MHz fall in the 2.4, 5 and 6 GHz bands. 5910 fits none of them and
        // is printed in MHz, and 0 gives an unknown band.
        mapOf(2412 to "2.4 GHz", 5180 to "5 GHz", 6115 to "6 GHz", 5910 to "5910 MHz", 0 to "ukendt bånd").forEach { (mhz, band) ->
            val text = report(network = NETWORK.copy(wifi = WifiDetails(-60, 144, mhz, "Stærk"))).toPlainText()
            assertTrue(text, text.contains("Wi-Fi signal: -60 dBm (Stærk) · $band\n"))
        }
    }

    @Test
    fun countsAreSingularForOneAndPluralOtherwise() {
        val bt = BluetoothDevice("Skanner", "00:11:22:33:44:55", "Printer/perifer")
        val usb = UsbDevice("Printer", 1, 2, "Printer")
        // One device takes the singular enhed, while zero and two both take the plural enheder.
        val one = report(local = LOCAL.copy(pairedBluetooth = listOf(bt), usbDevices = listOf(usb))).toPlainText()
        assertTrue(one, one.contains("Bluetooth:    tændt, 1 parret enhed\n") && one.contains("USB:          1 enhed\n"))
        val many = report(local = LOCAL.copy(pairedBluetooth = emptyList(), usbDevices = listOf(usb, usb))).toPlainText()
        assertTrue(many, many.contains("Bluetooth:    tændt, 0 parret enheder\n") && many.contains("USB:          2 enheder\n"))
    }

    @Test
    fun skippedLanEndsTheReportWithItsReason() {
        val lan = LanScanResult(skipped = true, skipReason = "Sprunget over (ikke på Wi-Fi)", subnet = null, findings = emptyList(), durationMs = 0)
        // A skipped scan prints its reason under the LAN heading as the report's last line.
        assertTrue(report(lan = lan).toPlainText().endsWith("--- Lokalt netværk ---\nSprunget over (ikke på Wi-Fi)\n"))
    }

    companion object {
        private val DEVICE = DeviceSnapshot("Sunmi", "V2", "11", 30, 1500, 4000, 4.0, 10.0, 80, false)
        private val NETWORK = NetworkSnapshot("Wi-Fi", "Butik", null, null, "192.168.1.20", "127.0.0.1", emptyList())
        private val LOCAL = LocalDeviceSnapshot(true, true, emptyList(), emptyList())
        private val APPS = InstalledAppsSnapshot(canEnumerate = true, pos = emptyList(), total = 12)
        private val LAN = LanScanResult(false, null, "192.168.1.0/24", emptyList(), 900)

        /** A report of plain values, with the parts a test gives in their place. */
        fun report(
            device: DeviceSnapshot = DEVICE, network: NetworkSnapshot = NETWORK, local: LocalDeviceSnapshot = LOCAL,
            apps: InstalledAppsSnapshot = APPS, lan: LanScanResult = LAN,
        ) = FullReport(device, network, WestpayResult(true, true, "220 ok", true), local, lan, apps, "v1.0 (build 1)")
    }
}
