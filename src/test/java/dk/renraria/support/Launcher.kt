package dk.renraria.support

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdServiceInfo
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: opens NK Support under Robolectric, its host here, as a user would, with the stub
 * servers behind its settings (a setting given with -D wins) and a device state from the shadows.
 * It taps Run, grants the permissions, prints the status, the cards and the report, saves a picture
 * of the screen to target/nk-support.png, taps Copy and prints the clipboard. It is no test:
 * `mvn test` does not run it; `mvn -B test-compile exec:java` does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() = StubServers(keepGivenSettings = true).use {
        FakeDevice.wifi("\"Butik-NK\"", rssi = -61, linkSpeedMbps = 144, frequencyMhz = 5240)
        FakeDevice.memoryAndDisk(ramTotalMb = 3900, ramFreeMb = 1450, diskBlocks = 7_800_000, availableBlocks = 2_900_000)
        FakeDevice.battery(76, charging = true)
        FakeDevice.bluetooth("Stregkodeskanner" to 0x0500, "Kundedisplay" to 0x0100)
        FakeDevice.usb("Kvitteringsprinter", vendorId = 0x04B8, productId = 0x0E15, deviceClass = 7)
        FakeDevice.installApp("dk.renraria.salgskernen", "Salgskernen", "4.2.1")
        FakeDevice.installApp("se.westpay.terminal", "Westpay Terminal", "2.8")
        FakeDevice.installApp("com.example.notes", "Noter")
        val printer = NsdServiceInfo().apply { serviceName = "Kasseprinter"; serviceType = "_pdl-datastream._tcp." }

        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.tapRunAndWait(grant = true, printer)
            fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
            println("\nStatus: ${text(R.id.status)}\n")
            listOf(R.id.deviceCard, R.id.networkCard, R.id.westpayCard, R.id.localDevicesCard, R.id.appsCard, R.id.lanCard)
                .forEach { println(text(it) + "\n") }
            println(text(R.id.report))

            // Drawing the decor view needs the NATIVE graphics mode set on the class; it gives a
            // picture of the whole window.
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The target folder must exist already, as it does after a Maven build.
            File("target/nk-support.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Skærmbillede: target/nk-support.png")

            activity.findViewById<Button>(R.id.copyButton)!!.performClick()
            // The copy posts work to the main looper, and the clipboard and toast are set only
            // after it runs.
            ShadowLooper.idleMainLooper()
            val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
            println("\nUdklipsholder:\n$clip")
            // The clipboard should hold exactly the text shown in the report view.
            println("Udklipsholder lig rapporten: ${clip == text(R.id.report)}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Run through JUnit so Robolectric's runner builds the Android environment that
            // start() needs.
            val result = JUnitCore().run(Launcher::class.java)
            // Print each failure's trace, since the process ends right after.
            result.failures.forEach { System.err.println(it.trace) }
            // Robolectric's looper threads never end, so the JVM is ended here.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
