/*
 * Immutable record describing one installed app's identity, version and system status.
 */
package dk.renraria.support

data class InstalledApp(
    val packageName: String,
    val label: String,
    val versionName: String,
    val versionCode: Long,
    val isSystem: Boolean
)
