/*
 * Backs ApkInstaller with Android APIs: the unknown-sources check, that setting's screen for this
 * package, and the installer launched on a FileProvider URI.
 */
package com.welbemex.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

internal class ApkInstallLauncher(private val context: Context) : ApkInstaller {
    override fun canRequestPackageInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    override fun openUnknownAppsSettings() {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun launchInstaller(apk: File) {
        context.startActivity(createInstallIntent(context, apk))
    }

    companion object {
        fun createInstallIntent(context: Context, apk: File): Intent {
            // The authority is the package name plus '.updates' and must match a declared
            // FileProvider; a file outside its configured paths throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
            return Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // Read permission lets the installer open the content URI; NEW_TASK allows
                // starting from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        }

        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
