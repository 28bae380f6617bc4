/*
 * Result of InstalledApps.collect: keyword matches, package count and visibility flag.
 */
package dk.renraria.support

data class InstalledAppsSnapshot(
    val canEnumerate: Boolean,
    val pos: List<InstalledApp>,
    val total: Int
)
