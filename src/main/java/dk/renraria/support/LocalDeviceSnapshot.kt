/*
 * Holds the Bluetooth state and the Bluetooth and USB devices seen on the device.
 */
package dk.renraria.support

data class LocalDeviceSnapshot(
    val bluetoothEnabled: Boolean,
    val bluetoothPermissionGranted: Boolean,
    val pairedBluetooth: List<BluetoothDevice>,
    val usbDevices: List<UsbDevice>,
)
