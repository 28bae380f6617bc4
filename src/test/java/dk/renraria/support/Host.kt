package dk.renraria.support

import android.app.ActivityManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import dk.renraria.support.stubs.HttpStub
import dk.renraria.support.stubs.TcpStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import java.io.Closeable
import java.time.Duration

/**
 * The host's part, for the start and the tests: a device state through Robolectric's shadows,
 * the stub servers behind the app's settings, and a user's taps.
 */
object FakeDevice {
    /**
     * The application is fetched on each use, so it is always the current test's and not one kept
     * from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    fun wifi(ssid: String, rssi: Int = -58, linkSpeedMbps: Int = 144, frequencyMhz: Int = 5180) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // The active network must carry the Wi-Fi transport, or the collectors do not treat the
        // device as on Wi-Fi.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID(ssid); setRssi(rssi); setLinkSpeed(linkSpeedMbps); setFrequency(frequencyMhz); setNetworkId(1)
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /** RAM in MiB; disk in StatFs blocks of 4 KiB, of which [availableBlocks] are the app's to use. */
    fun memoryAndDisk(ramTotalMb: Long, ramFreeMb: Long, diskBlocks: Int, availableBlocks: Int) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // MiB to bytes: 4000 MiB are 4,194,304,000 bytes.
            totalMem = ramTotalMb * 1024 * 1024
            availMem = ramFreeMb * 1024 * 1024
        })
        // Free blocks also count the system's reserve, which the app cannot use.
        ShadowStatFs.registerStats(app.filesDir, diskBlocks, minOf(diskBlocks, availableBlocks + diskBlocks / 20), availableBlocks)
    }

    fun battery(percent: Int, charging: Boolean) {
        val bm = app.getSystemService(BatteryManager::class.java)
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)
        shadowOf(bm).setIsCharging(charging)
    }

    /** Bluetooth on, with these paired devices: name to major device class. */
    fun bluetooth(vararg paired: Pair<String, Int>) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // Each address is made from the index, so every paired device is distinct and none is lost
        // in the set.
        shadowOf(adapter).setBondedDevices(paired.mapIndexed { i, (name, major) ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02X".format(i)).also {
                shadowOf(it).setName(name)
                shadowOf(it).setBluetoothClass(BluetoothClass(major))
            }
        }.toSet())
    }

    fun usb(product: String, vendorId: Int, productId: Int, deviceClass: Int) {
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, deviceClass, 0, 0,
            "Stub", product, "1.0", emptyArray(), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "0001" })
        // The true grants the app permission for the device.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    fun installApp(packageName: String, label: String, versionName: String = "1.0", system: Boolean = false) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            longVersionCode = 7
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                // FLAG_SYSTEM is what makes the app count as a system app.
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
    }
}

/** The servers the app talks to, as stubs on loopback, with every setting pointed at them. */
class StubServers(keepGivenSettings: Boolean = false, backendStatus: Int = 200) : Closeable {
    /**
     * The servers on fixed ports each get their own loopback address, so they don't clash with one
     * another.
     */
    private val westpay = TcpStub.westpay(WESTPAY_HOST)
    private val printer = TcpStub.printer(PRINTER_HOST)
    private val worldline = HttpStub.worldline(TERMINAL_HOST)
    private val publicIp = HttpStub.publicIp(LOOPBACK)
    /**
     * Three backends, in the order nkpos, skpos, westpaycloud, all answering with backendStatus.
     */
    private val backends = List(3) { HttpStub.backend(LOOPBACK, backendStatus) }

    init {
        // System properties outlive a test, so every setting is written again unless one given
        // beforehand is to be kept.
        mapOf(
            "nk.westpay.host" to WESTPAY_HOST,
            "nk.ipify.url" to publicIp.url,
            "nk.backend.nkpos.url" to backends[0].url,
            "nk.backend.skpos.url" to backends[1].url,
            "nk.backend.westpaycloud.url" to backends[2].url,
            "nk.lan.ip" to LOOPBACK,
        ).forEach { (key, value) -> if (!keepGivenSettings || System.getProperty(key) == null) System.setProperty(key, value) }
    }

    override fun close() = (backends + listOf(westpay, printer, worldline, publicIp)).forEach(Closeable::close)

    companion object {
        const val LOOPBACK = "127.0.0.1"
        const val WESTPAY_HOST = "127.0.0.10"
        const val PRINTER_HOST = "127.0.0.20"
        const val TERMINAL_HOST = "127.0.0.30"
    }
}

/**
 * Taps Run, answers a permission request as a user who grants or refuses it, and lets the main
 * looper run until the report shows.
 */
fun MainActivity.tapRunAndWait(grant: Boolean = true, vararg announce: NsdServiceInfo) {
    findViewById<Button>(R.id.runButton)!!.performClick()
    // There is no request when the app asked for no permission, and then there is nothing to
    // answer.
    shadowOf(this).lastRequestedPermission?.let { request ->
        val perms = request.requestedPermissions
        // Grant first, so the activity sees the permissions held when it handles the result.
        if (grant) shadowOf(application).grantPermissions(*perms)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { answer })
    }
    idleUntil(*announce) { findViewById<TextView>(R.id.report)!!.visibility == View.VISIBLE }
}

/**
 * Lets the main looper run, its clock keeping pace with the real one, until [done]; each mDNS
 * listener that LanScan starts for the type of a service in [announce] is told of that service.
 */
fun idleUntil(vararg announce: NsdServiceInfo, done: () -> Boolean) {
    val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
    val told = mutableSetOf<Pair<NsdManager.DiscoveryListener, NsdServiceInfo>>()
    // The wait is capped at two minutes of real time, so a scan that hangs fails the test instead
    // of blocking it.
    val deadline = System.currentTimeMillis() + 120_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "not done within two minutes" }
        for (svc in announce) {
            // The set makes each listener hear each service once, while listeners registered later
            // still hear it in a later round.
            nsd.getDiscoveryListeners(svc.serviceType).orEmpty().filter { told.add(it to svc) }.forEach { it.onServiceFound(svc) }
        }
        // The looper's clock moves 50 ms, and the thread sleeps 50 real ms, so socket timeouts and
        // posted work keep the same pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}
