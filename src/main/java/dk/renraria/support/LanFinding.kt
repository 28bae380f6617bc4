/*
 * Immutable record pairing a host and port with kind and detail text.
 */
package dk.renraria.support

data class LanFinding(
    val kind: String,
    val host: String,
    val port: Int,
    val detail: String
)
