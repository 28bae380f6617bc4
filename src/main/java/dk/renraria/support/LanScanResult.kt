/*
 * Holds the outcome of one LAN scan, including any skip reason and its duration.
 */
package dk.renraria.support

data class LanScanResult(
    val skipped: Boolean,
    val skipReason: String?,
    val subnet: String?,
    val findings: List<LanFinding>,
    val durationMs: Long,
)
