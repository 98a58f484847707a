/*
 * Reads this app's installed version name, picking the getPackageInfo overload by API level.
 */
package com.welbemex.updates

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AndroidAppVersion {
    fun current(context: Context): String {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        else
            @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0)
        // A null or blank version name throws IllegalStateException instead of returning an empty
        // string.
        return info.versionName?.takeIf(String::isNotBlank) ?: error("The installed app version is unavailable.")
    }
}
