/*
 * Asks PackageManager for every visible installed package and keeps those whose package name
 * contains any keyword, ignoring case. Each match becomes an InstalledApp, and the matches are
 * sorted by lowercase label. The matches, the total package count and a visibility guess are
 * returned in one InstalledAppsSnapshot.
 */
package dk.renraria.support

import android.content.Context
import android.os.Build

object InstalledApps {

    /**
     * Keywords we look for in package names to flag POS-relevant apps.
     * Case-insensitive contains-match.
     */
    private val POS_KEYWORDS = listOf(
        "renraria", "salgskernen",
        "westpay", "samport", "marketpay",
        "worldline", "verifone", "sunmi"
    )

    fun collect(ctx: Context): InstalledAppsSnapshot {
        val pm = ctx.packageManager
        val all = try {
            pm.getInstalledPackages(0)
        } catch (e: Exception) {
            // If listing throws, the exception is swallowed and an empty snapshot flagged as not
            // enumerable is returned.
            return InstalledAppsSnapshot(canEnumerate = false, pos = emptyList(), total = 0)
        }

        // Visibility heuristic: seeing more than one package means the list is not restricted.
        val canEnumerate = all.size > 1

        val posMatches = all.filter { pkg ->
            POS_KEYWORDS.any { kw -> pkg.packageName.contains(kw, ignoreCase = true) }
        }.map { pkg ->
            val label = try {
                // Uses the package name when applicationInfo is null or the label lookup throws.
                pkg.applicationInfo?.let { pm.getApplicationLabel(it).toString() }
                    ?: pkg.packageName
            } catch (_: Exception) {
                pkg.packageName
            }
            // A null applicationInfo counts as flags 0, so the app is reported as non-system.
            val isSystem = ((pkg.applicationInfo?.flags ?: 0) and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
            // longVersionCode needs API 28 or later, so older devices widen the int versionCode
            // instead.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkg.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pkg.versionCode.toLong()
            }
            InstalledApp(
                packageName = pkg.packageName,
                label = label,
                versionName = pkg.versionName ?: "?",
                versionCode = versionCode,
                isSystem = isSystem
            )
        }.sortedBy { it.label.lowercase() }

        // total counts every listed package, not just the keyword matches.
        return InstalledAppsSnapshot(
            canEnumerate = canEnumerate,
            pos = posMatches,
            total = all.size
        )
    }
}
