/*
 * Identifies one USB device by name, vendor and product IDs, and class.
 */
package dk.renraria.support

data class UsbDevice(
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val deviceClass: String
)
