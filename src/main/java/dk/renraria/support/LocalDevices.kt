/*
 * Builds a one-shot snapshot of paired Bluetooth devices and attached USB devices for display.
 * Bluetooth is read first, then USB, and neither step depends on the other. Each step turns
 * failures into an empty list instead of throwing. Device type codes become readable labels
 * through two lookup tables, with a numeric fallback for unlisted codes.
 */
package dk.renraria.support

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Indsamler BT og USB enheder. Permission-aware: hvis BLUETOOTH_CONNECT
 *  ikke er givet (Android 12+) returneres tom BT-liste med flag. */
object LocalDevices {

    fun collect(ctx: Context): LocalDeviceSnapshot {
        val (btEnabled, btPermitted, btDevices) = collectBluetooth(ctx)
        val usb = collectUsb(ctx)
        return LocalDeviceSnapshot(
            bluetoothEnabled = btEnabled,
            bluetoothPermissionGranted = btPermitted,
            pairedBluetooth = btDevices,
            usbDevices = usb,
        )
    }

    @SuppressLint("MissingPermission")
    private fun collectBluetooth(ctx: Context): Triple<Boolean, Boolean, List<BluetoothDevice>> {
        // Before Android 12, reading Bluetooth devices needs no runtime permission, so the flag is
        // simply true there.
        val permitted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else true

        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = mgr?.adapter
        // A device without Bluetooth hardware yields a null manager or adapter and is reported as
        // disabled, not as an error.
        val enabled = adapter?.isEnabled == true

        // Returning both flags lets the caller tell "Bluetooth off" from "permission denied" when
        // the list is empty.
        if (!enabled || !permitted) return Triple(enabled, permitted, emptyList())

        return try {
            val paired = adapter?.bondedDevices.orEmpty()
            val list = paired.map { d ->
                BluetoothDevice(
                    name = d.name ?: "(uden navn)",
                    address = d.address,
                    deviceClass = describeBtClass(d.bluetoothClass?.majorDeviceClass ?: 0),
                )
            }.sortedBy { it.name.lowercase() }
            Triple(true, true, list)
        } catch (e: SecurityException) {
            // A SecurityException while reading bonded devices is reported as missing permission,
            // with enabled kept true.
            Triple(true, false, emptyList())
        }
    }

    /**
     * A missing Bluetooth class arrives as 0 and gives "Klasse 0x0000"; unlisted codes are
     * zero-padded uppercase hex, so 0x0800 gives "Klasse 0x0800".
     */
    private fun describeBtClass(major: Int): String = when (major) {
        0x0100 -> "Computer"
        0x0200 -> "Telefon"
        0x0300 -> "Netværk"
        0x0400 -> "Audio/video"
        0x0500 -> "Printer/perifer"
        0x0600 -> "Printer/imaging"
        0x0700 -> "Wearable"
        0x1F00 -> "Ukendt"
        else -> "Klasse 0x%04X".format(major)
    }

    private fun collectUsb(ctx: Context): List<UsbDevice> {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        return try {
            // The name falls back from product name to device name to a fixed label. Any exception
            // empties the whole list, so a failure looks the same as no devices.
            mgr.deviceList.values.map { d ->
                UsbDevice(
                    name = d.productName ?: d.deviceName ?: "USB-enhed",
                    vendorId = d.vendorId,
                    productId = d.productId,
                    deviceClass = describeUsbClass(d.deviceClass),
                )
            }.sortedBy { it.name.lowercase() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Unlisted codes are shown in decimal, unlike the hex Bluetooth fallback, so 10 gives "Klasse
     * 10".
     */
    private fun describeUsbClass(c: Int): String = when (c) {
        1 -> "Audio"
        2 -> "Comms/CDC"
        3 -> "HID"
        7 -> "Printer"
        8 -> "Mass storage"
        9 -> "Hub"
        11 -> "Smartcard"
        14 -> "Video"
        0 -> "Per-interface"
        else -> "Klasse $c"
    }
}
