/*
 * Renders an app-update panel driven by a single UpdateState value, sending user actions back
 * through the onCheck, onUpdateNow and onExit callbacks. UpdateContent pulls the optional
 * ClientUpdateInfo out of the state with updateInfo. It lays out version, status and size rows
 * using statusText and formatBytes. It gates the main action button with canStartUpdate. The only
 * local state is the release-notes toggle, which is keyed to the latest version.
 */
package com.welbemex.ui.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welbemex.data.updates.ClientUpdateInfo
import com.welbemex.updates.UpdateState

@Composable
fun UpdateContent(
    state: UpdateState,
    isMandatory: Boolean,
    onCheck: () -> Unit,
    onUpdateNow: () -> Unit,
    onExit: () -> Unit,
) {
    val info = updateInfo(state)
    // Keyed on the latest version, so a newly reported version starts with the notes hidden again.
    var showReleaseNotes by remember(info?.latestVersion) { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(if (isMandatory) "Required update" else "App update", style = MaterialTheme.typography.titleMedium)
            // While a check is running the spinner replaces the button, so a second check cannot
            // be started from here.
            if (state is UpdateState.Checking) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            else TextButton(onClick = onCheck) { Text("Check now") }
        }
        UpdateRow("Current version", "0.8.5")
        if (info?.latestVersion != null) UpdateRow("Latest version", info.latestVersion)
        UpdateRow("Status", statusText(state))
        if (info?.fileSizeBytes != null) UpdateRow("Download size", formatBytes(info.fileSizeBytes))
        if (state is UpdateState.Downloading) {
            // The indicator takes a lambda giving a 0..1 fraction, so for example 45 percent
            // becomes 0.45f.
            val progress = remember(state) { { state.progressPercent / 100f } }
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            Text("Downloading ${state.progressPercent}%")
        }
        if (state is UpdateState.Failed) Text(state.message, color = MaterialTheme.colorScheme.error)
        if (state is UpdateState.ReadyToInstall && state.requiresUnknownAppsPermission) {
            Text("Allow TNL VPN to install unknown apps, then return and tap Continue installation.")
        }
        // When info is null the call sees null, isNullOrBlank returns true, and the section is
        // hidden.
        if (!info?.releaseNotes.isNullOrBlank()) {
            TextButton(onClick = { showReleaseNotes = !showReleaseNotes }) { Text(if (showReleaseNotes) "Hide release notes" else "Release notes") }
            if (showReleaseNotes) Text(info?.releaseNotes.orEmpty(), style = MaterialTheme.typography.bodyMedium)
        }
        // The same button starts a download or resumes installation once the APK is ready.
        if (state.canStartUpdate()) {
            Button(onClick = onUpdateNow, modifier = Modifier.fillMaxWidth()) {
                Text(if (state is UpdateState.ReadyToInstall) "Continue installation" else "Update now")
            }
        }
        // Only a mandatory update offers leaving the app, since the panel gives no way to dismiss
        // it.
        if (isMandatory) OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) { Text("Exit app") }
    }
}

/**
 * Stacks a muted label above its value.
 */
@Composable
internal fun UpdateRow(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * True only for these four states, and only when they carry update info, so there is always
 * something to act on.
 */
private fun UpdateState.canStartUpdate(): Boolean {
    when (this) {
        is UpdateState.OptionalUpdateAvailable,
        is UpdateState.MandatoryUpdateRequired,
        is UpdateState.ReadyToInstall,
        is UpdateState.Failed -> Unit
        else -> return false
    }
    return updateInfo(this) != null
}

/**
 * Returns the info carried by states that have it; any other state, such as Idle, Checking or
 * NoUpdate, gives null.
 */
private fun updateInfo(state: UpdateState): ClientUpdateInfo? = when (state) {
    is UpdateState.OptionalUpdateAvailable -> state.info
    is UpdateState.MandatoryUpdateRequired -> state.info
    is UpdateState.Downloading -> state.info
    is UpdateState.Verifying -> state.info
    is UpdateState.ReadyToInstall -> state.info
    is UpdateState.LaunchingInstaller -> state.info
    is UpdateState.Failed -> state.info
    else -> null
}

/**
 * With no else branch, this when compiles only while every UpdateState subtype is listed, so
 * adding a state forces a status text here.
 */
private fun statusText(state: UpdateState): String = when (state) {
    UpdateState.Idle -> "Not checked"
    UpdateState.Checking -> "Checking"
    is UpdateState.NoUpdate -> "Up to date"
    is UpdateState.OptionalUpdateAvailable -> "Update available"
    is UpdateState.MandatoryUpdateRequired -> "Update required"
    is UpdateState.Downloading -> "Downloading ${state.progressPercent}%"
    is UpdateState.Verifying -> "Verifying APK"
    is UpdateState.ReadyToInstall -> "Ready to install"
    is UpdateState.LaunchingInstaller -> "Opening Android installer"
    is UpdateState.Failed -> "Failed"
}

/**
 * 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". The unit stops at GB, so two terabytes prints as
 * "2048.0 GB". Values below 1024, negatives included, print as raw bytes. The decimal separator
 * follows the default locale.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes.toDouble() / 1024.0
    var index = 0
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index++
    }
    return "%.1f %s".format(value, units[index])
}
