/*
 * Models each stage of finding, downloading, verifying and installing a client update as one
 * sealed state, and offers a helper that extracts the update info from whichever state carries it.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo
import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class NoUpdate(val currentVersion: String) : UpdateState
    data class OptionalUpdateAvailable(val info: ClientUpdateInfo) : UpdateState
    data class MandatoryUpdateRequired(val info: ClientUpdateInfo) : UpdateState
    data class Downloading(val info: ClientUpdateInfo, val progressPercent: Int) : UpdateState
    data class Verifying(val info: ClientUpdateInfo) : UpdateState
    data class ReadyToInstall(
        val info: ClientUpdateInfo,
        val apk: File,
        val requiresUnknownAppsPermission: Boolean
    ) : UpdateState
    data class LaunchingInstaller(val info: ClientUpdateInfo, val apk: File) : UpdateState
    /**
     * The info defaults to null, so a failure can be reported with only a message.
     */
    data class Failed(
        val message: String,
        val info: ClientUpdateInfo? = null
    ) : UpdateState
}

/**
 * The when lists every state without an else branch, so adding a new state fails to compile until
 * it is handled here.
 */
fun UpdateState.updateInfoOrNull(): ClientUpdateInfo? = when (this) {
    is UpdateState.OptionalUpdateAvailable -> info
    is UpdateState.MandatoryUpdateRequired -> info
    is UpdateState.Downloading -> info
    is UpdateState.Verifying -> info
    is UpdateState.ReadyToInstall -> info
    is UpdateState.LaunchingInstaller -> info
    is UpdateState.Failed -> info
    // These states never carry update info, so they map to null.
    UpdateState.Checking,
    UpdateState.Idle,
    is UpdateState.NoUpdate -> null
}
