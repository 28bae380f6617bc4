/*
 * Tests each collector on its own under Robolectric: device, network and backends, the Westpay
 * ports, Bluetooth and USB, installed POS apps and the LAN scan. FakeDevice sets the device state
 * through shadows. Servers are loopback stubs reached through system properties, which StubServers
 * sets when it is created and a test may then override. Two tests also pass a snapshot to
 * FullReportTest.report to check how the report words that case.
 */
package dk.renraria.support

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.nsd.NsdServiceInfo
import dk.renraria.support.stubs.HttpStub
import dk.renraria.support.stubs.TcpStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceReadsMemoryDiskAndBatteryAndTellsAMissingBatteryService() {
        // Disk sizes are in 4 KiB blocks, so 2,621,440 blocks give 10 GiB total and 1,048,576 give
        // 4 GiB available. FakeDevice registers more free blocks than available ones (4.5 GiB), so
        // expecting 4.0 shows that free space comes from the available count.
        FakeDevice.memoryAndDisk(ramTotalMb = 4000, ramFreeMb = 1500, diskBlocks = 2_621_440, availableBlocks = 1_048_576)
        FakeDevice.battery(42, charging = true)
        val device = DeviceInfo.collect(app)
        assertEquals(listOf(1500L, 4000L), listOf(device.ramFreeMb, device.ramTotalMb))
        assertEquals(listOf(4.0, 10.0), listOf(device.diskFreeGb, device.diskTotalGb))
        assertEquals(42 to true, device.batteryPct to device.isCharging)

        // Without the battery service, collect falls back to -1 and not charging, which the report
        // prints as unknown.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.BATTERY_SERVICE)
        val noBattery = DeviceInfo.collect(app)
        assertEquals(-1 to false, noBattery.batteryPct to noBattery.isCharging)
        assertTrue(FullReportTest.report(device = noBattery).toPlainText().contains("Batteri:      ukendt\n"))
    }

    @Test
    fun networkReadsWifiPublicIpAndEachBackend() = StubServers().use {
        HttpStub.backend(StubServers.LOOPBACK, status = 500).use { failing ->
            System.setProperty("nk.backend.skpos.url", failing.url)
            // Nothing listens on loopback port 1, so this backend's connection is refused.
            System.setProperty("nk.backend.westpaycloud.url", "http://127.0.0.1:1")
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // The SSID is quoted as Android reports it, and the collector strips the quotes,
            // giving Butik.
            FakeDevice.wifi("\"Butik\"", rssi = -70, linkSpeedMbps = 72, frequencyMhz = 2437)
            val net = NetworkInfoCollector.collect(app)

            assertEquals("Wi-Fi", net.transport)
            assertEquals("Butik", net.wifiSsid)
            assertEquals(WifiDetails(rssiDbm = -70, linkSpeedMbps = 72, frequencyMhz = 2437, signalLevel = "OK"), net.wifi)
            assertEquals("127.0.0.1", net.publicIp)
            // Backends come in the order of their properties: NK POS, SK POS, Westpay Cloud.
            val (nkpos, skpos, cloud) = net.backends
            assertTrue(nkpos.ok && nkpos.latencyMs!! >= 0)
            // An HTTP error gives no latency, and the status becomes the error text.
            assertEquals(null to "HTTP 500", skpos.latencyMs to skpos.error)
            assertFalse(cloud.ok)
            assertTrue(cloud.error!!, cloud.error!!.contains("refused"))

            // This is Android's placeholder for a withheld SSID, so the collector reports no SSID
            // and adds a note instead; -90 dBm is rated Meget svag.
            FakeDevice.wifi("<unknown ssid>", rssi = -90)
            val hidden = NetworkInfoCollector.collect(app)
            assertEquals(null to "OS skjulte SSID (rettighed?)", hidden.wifiSsid to hidden.wifiSsidNote)
            assertEquals("Meget svag", hidden.wifi!!.signalLevel)
        }
    }

    @Test
    fun westpayReportsTheGreetingAndEachFaultInOrder() {
        fun checkAt(host: String): WestpayResult {
            System.setProperty("nk.westpay.host", host)
            return WestpayCheck.run()
        }
        fun statusAt(host: String) = checkAt(host).status()
        TcpStub.westpay("127.0.0.11").use {
            val ok = checkAt("127.0.0.11")
            assertEquals("OK" to TcpStub.WESTPAY_GREETING, ok.status() to ok.ftpBanner)
        }
        assertEquals("FEJL — ingen forbindelse", statusAt("127.0.0.12"))
        // Only the config port answers, so the authorisation port is named as blocked.
        TcpStub("127.0.0.13", 11050, TcpStub.WESTPAY_GREETING).use {
            assertEquals("FEJL — port 36598 (auktorisation) blokeret", statusAt("127.0.0.13"))
        }
        TcpStub("127.0.0.14", 36598).use {
            assertEquals("FEJL — port 11050 (konfiguration) blokeret", statusAt("127.0.0.14"))
        }
        // Both ports answer, but a 421 greeting is judged invalid, whereas the 220 greeting above
        // passed.
        TcpStub("127.0.0.15", 36598).use { TcpStub("127.0.0.15", 11050, "421 Service not available").use {
            assertEquals("FEJL — port åben men FTP-banner ugyldig", statusAt("127.0.0.15"))
        } }
    }

    @Test
    fun localDevicesTellBluetoothOffAndListPairedAndUsbDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        assertFalse(LocalDevices.collect(app).bluetoothEnabled)

        // Major classes 0x0100 and 0x0500 get names, while 0x0800 is shown as its hex class. This
        // call also switches the adapter back on.
        FakeDevice.bluetooth("skanner" to 0x0500, "Display" to 0x0100, "Ukendt ting" to 0x0800)
        FakeDevice.usb("Kortlæser", vendorId = 0x076B, productId = 0x3021, deviceClass = 11)
        val local = LocalDevices.collect(app)
        // The expected order is by name, ignoring case; a case-sensitive sort would put skanner
        // after Ukendt ting.
        assertEquals(listOf("Display (Computer)", "skanner (Printer/perifer)", "Ukendt ting (Klasse 0x0800)"),
            local.pairedBluetooth.map { "${it.name} (${it.deviceClass})" })
        // USB class 11 is the standard smart-card class.
        assertEquals(listOf(UsbDevice("Kortlæser", 0x076B, 0x3021, "Smartcard")), local.usbDevices)
    }

    @Test
    fun posAppsMatchKeywordsWithoutCaseAndCountPackagesWhenNoneMatch() {
        // Robolectric installs NK Support itself, so it is listed too. The mixed-case VeriFone
        // package and its lowercase label still match, while Noter does not.
        FakeDevice.installApp("com.VeriFone.pay", "verifone Pay")
        FakeDevice.installApp("dk.renraria.salgskernen", "Salgskernen", "3.1", system = true)
        FakeDevice.installApp("com.example.notes", "Noter")
        val apps = InstalledApps.collect(app)
        assertEquals(listOf("NK Support" to false, "Salgskernen" to true, "verifone Pay" to false),
            apps.pos.map { it.label to it.isSystem })
        assertEquals("3.1", apps.pos[1].versionName)

        // Removes every package matched above, this app included, so no POS app remains while
        // enumeration still works.
        listOf("dk.renraria.support", "com.VeriFone.pay", "dk.renraria.salgskernen").forEach(shadowOf(app.packageManager)::removePackage)
        FakeDevice.installApp("com.example.mail", "Mail")
        val none = InstalledApps.collect(app)
        assertTrue(none.canEnumerate && none.pos.isEmpty())
        assertTrue(FullReportTest.report(apps = none).toPlainText()
            .contains("(ingen kendte POS-apps fundet — total ${none.total} pakker på enheden)"))
        assertEquals(app.packageManager.getInstalledPackages(0).size, none.total)
    }

    @Test
    fun lanScanFindsStubsTellsPlainHttpAndListsMdnsOnceSorted() = StubServers().use {
        HttpStub.backend("127.0.0.40", status = 404, port = 8080).use {
            FakeDevice.wifi("\"Butik\"")
            // One printer is announced under two types but is listed only once, under
            // _pdl-datastream._tcp. It has no port set, so it shows port 0.
            val printer = NsdServiceInfo().apply { serviceName = "Kasseprinter"; serviceType = "_pdl-datastream._tcp." }
            val samePrinter = NsdServiceInfo().apply { serviceName = "Kasseprinter"; serviceType = "_printer._tcp." }
            var lan: LanScanResult? = null
            // LanScan.run blocks, so it runs on another thread while idleUntil drives the main
            // looper and hands the announcements to the scan's mDNS listeners.
            thread { lan = LanScan.run(app) }
            idleUntil(printer, samePrinter) { lan != null }

            assertEquals("127.0.0.0/24", lan!!.subnet)
            // Expected in address order, with the mDNS entry last.
            assertEquals(listOf(
                "Printer 127.0.0.20:9100 ESC/POS port 9100 åben",
                "Worldline-terminal 127.0.0.30:8080 DeviceInformation returnerede 401 (auth-krav som forventet)",
                "HTTP-service 127.0.0.40:8080 Port 8080 åben (ikke Worldline)",
                "mDNS Kasseprinter:0 _pdl-datastream._tcp.Kasseprinter",
            ), lan!!.findings.map { "${it.kind} ${it.host}:${it.port} ${it.detail}" })
        }
    }
}
