/*
 * Immutable device readout; RAM is in whole mebibytes, disk in fractional gibibytes, and battery
 * is -1 when unknown.
 */
package dk.renraria.support

data class DeviceSnapshot(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val androidSdk: Int,
    val ramFreeMb: Long,
    val ramTotalMb: Long,
    val diskFreeGb: Double,
    val diskTotalGb: Double,
    val batteryPct: Int,
    val isCharging: Boolean,
)
