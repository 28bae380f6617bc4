/*
 * Holds one backend probe result; ok is true whenever latencyMs is present, regardless of error.
 */
package dk.renraria.support

data class BackendCheck(
    val name: String,
    val url: String,
    val latencyMs: Long?,      // null if failed
    val error: String?,
) {
    val ok: Boolean get() = latencyMs != null
}
