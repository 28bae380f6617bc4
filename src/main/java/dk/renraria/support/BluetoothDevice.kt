/*
 * Plain value holding a Bluetooth device's name, address and class as strings.
 */
package dk.renraria.support

data class BluetoothDevice(
    val name: String,
    val address: String,
    val deviceClass: String,
)
