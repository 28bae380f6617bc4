/*
 * Drives MainActivity under Robolectric as a user would. Each test gets a fresh activity, created
 * and resumed when the test class is instantiated and closed after the test. Tests that run the
 * diagnosis start StubServers first, so every probe reaches a loopback stub. tapRunAndWait then
 * taps Run, answers the permission request and idles the looper until the report shows.
 */
package dk.renraria.support

import android.Manifest
import android.content.ClipboardManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup takes the activity through create, start and resume. JUnit builds a new instance for
     * each test, so no state carries over between tests.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private val clipboard get() = activity.getSystemService(ClipboardManager::class.java)

    @After
    fun close() = controller.close()

    @Test
    fun opensWithRunButtonAndVersionFooterAndCopyDoesNothingBeforeARun() {
        assertEquals("Kør diagnose", text(R.id.runButton))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.report)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.copyButton)!!.visibility)
        assertEquals("Tryk på knappen for at starte diagnosen", text(R.id.status))
        assertEquals("NK Support · v1.0 (build 1)", text(R.id.versionFooter))

        // performClick calls the listener even while the button is hidden. This checks that
        // copying before any report exists puts nothing on the clipboard and shows no toast.
        activity.findViewById<Button>(R.id.copyButton)!!.performClick()
        // Runs anything the click posted before checking that nothing happened.
        ShadowLooper.idleMainLooper()
        assertFalse(clipboard.hasPrimaryClip())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun runFillsEveryCardAndCopyPutsTheReportOnTheClipboard() = StubServers().use {
        FakeDevice.wifi("\"Butik\"")
        FakeDevice.bluetooth("Skanner" to 0x0500)
        FakeDevice.usb("Kvitteringsprinter", vendorId = 0x04B8, productId = 0x0E15, deviceClass = 7)
        FakeDevice.installApp("com.example.notes", "Noter")
        activity.tapRunAndWait(grant = true)

        // With every stub answering and Wi-Fi set, no card asks for attention.
        assertEquals("✓ Alt OK", text(R.id.status))
        assertEquals("Kør igen", text(R.id.runButton))
        assertTrue(activity.findViewById<Button>(R.id.runButton)!!.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.copyButton)!!.visibility)
        assertTrue(text(R.id.deviceCard).startsWith("📱 Device"))
        assertTrue(text(R.id.networkCard), text(R.id.networkCard).contains("Wi-Fi · Butik\n"))
        assertTrue(text(R.id.networkCard).contains("Offentlig IP: 127.0.0.1\n"))
        assertTrue(text(R.id.westpayCard).contains("Banner: 220 Westpay gateway ready"))
        assertTrue(text(R.id.localDevicesCard).contains("  · Skanner (Printer/perifer)\nUSB: 1 enhed\n  · Kvitteringsprinter (Printer)"))
        // Noter is not listed, so only NK Support itself, installed by Robolectric, appears.
        assertEquals("📦 POS-apps\nNK Support · v1.0", text(R.id.appsCard))
        assertTrue(text(R.id.lanCard).contains("  · [Printer] ${StubServers.PRINTER_HOST}:9100"))
        // The report adds the USB IDs as four uppercase hex digits, 0x04B8 as 04B8, which the card
        // leaves out.
        assertTrue(text(R.id.report).contains("  · Kvitteringsprinter [VID:04B8 PID:0E15] (Printer)\n"))

        activity.findViewById<Button>(R.id.copyButton)!!.performClick()
        // Lets the copy click's clipboard write and toast run before they are checked.
        ShadowLooper.idleMainLooper()
        assertEquals(text(R.id.report), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Rapport kopieret", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backendAnsweringAnHttpErrorAsksForAttention() = StubServers(backendStatus = 500).use {
        // backendStatus applies to all three backend stubs, and the NK POS line shows that status
        // as its error.
        activity.tapRunAndWait(grant = true)
        assertEquals("⚠ Kræver opmærksomhed — se kortene", text(R.id.status))
        assertTrue(text(R.id.networkCard).contains("NK POS: FEJL — HTTP 500"))
    }

    @Test
    fun deniedPermissionsStillRunAndSayWhy() = StubServers().use {
        FakeDevice.wifi("\"Butik\"")
        // No devices are paired, but the adapter is switched on, so the Bluetooth line can show
        // the refused permission.
        FakeDevice.bluetooth()
        activity.tapRunAndWait(grant = false)

        // One request covers both permissions, with location asked for first.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(text(R.id.networkCard).contains("Wi-Fi · (ikke tilgængelig — kræver lokationsrettighed)"))
        assertTrue(text(R.id.localDevicesCard).contains("Bluetooth: tændt (rettighed afslået)"))
    }

    @Test
    fun offWifiTheLanScanIsSkippedAndTheAppsCardCapsItsList() = StubServers().use {
        (1..9).forEach { FakeDevice.installApp("com.sunmi.app$it", "Sunmi $it") }
        // No Wi-Fi state is set here, so the LAN scan is skipped. Nine Sunmi apps plus NK Support
        // make ten matches; the card shows eight in name order, NK Support and Sunmi 1 to 7, then
        // counts the remaining two.
        activity.tapRunAndWait(grant = true)

        assertEquals("📡 Lokalt netværk\nSprunget over (ikke på Wi-Fi)", text(R.id.lanCard))
        assertTrue(text(R.id.appsCard).endsWith("Sunmi 7 · v1.0\n…og 2 mere (se rapport)"))
    }
}
