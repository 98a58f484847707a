/*
 * Abstracts the install-permission check, its settings screen and installer launch.
 */
package com.welbemex.updates

import java.io.File

interface ApkInstaller {
    fun canRequestPackageInstalls(): Boolean
    fun openUnknownAppsSettings()
    fun launchInstaller(apk: File)
}
