/*
 * Builds a DeviceSnapshot in one call from activity manager memory info, storage statistics for
 * the app's files directory, battery manager readings and Build constants.
 */
package dk.renraria.support

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs

/** Gather a lightweight device snapshot. */
object DeviceInfo {
    fun collect(ctx: Context): DeviceSnapshot {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val stat = StatFs(ctx.filesDir.absolutePath)
        val bsize = stat.blockSizeLong
        // Byte sizes are block counts times block size, so 1000 available blocks of 4096 bytes
        // yields 4096000 free bytes.
        val freeBytes = stat.availableBlocksLong * bsize
        val totalBytes = stat.blockCountLong * bsize
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Battery percent falls back to -1 when the battery service is absent, and charging then
        // reads as false.
        val batt = if (bm != null) bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) else -1
        val charging = bm?.isCharging ?: false
        // RAM is divided by 1 MiB with integer truncation, while disk is divided by 1 GiB as a
        // double and keeps fractions.
        return DeviceSnapshot(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            androidSdk = Build.VERSION.SDK_INT,
            ramFreeMb = mi.availMem / (1024 * 1024),
            ramTotalMb = mi.totalMem / (1024 * 1024),
            diskFreeGb = freeBytes / (1024.0 * 1024.0 * 1024.0),
            diskTotalGb = totalBytes / (1024.0 * 1024.0 * 1024.0),
            batteryPct = batt,
            isCharging = charging,
        )
    }
}
