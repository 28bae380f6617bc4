/*
 * Bundles one network reading: transport, Wi-Fi details, local and public IP, backend check
 * results.
 */
package dk.renraria.support

data class NetworkSnapshot(
    val transport: String,
    val wifiSsid: String?,
    val wifiSsidNote: String?,
    val wifi: WifiDetails?,
    val localIp: String?,        // IP på interfacet
    val publicIp: String?,
    val backends: List<BackendCheck>
)
