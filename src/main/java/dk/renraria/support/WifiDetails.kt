/*
 * Wi-Fi link readings: RSSI in dBm, speed in Mbps, frequency, level label.
 */
package dk.renraria.support

data class WifiDetails(
    val rssiDbm: Int,
    val linkSpeedMbps: Int,
    val frequencyMhz: Int,
    val signalLevel: String
)
