@file:JvmName("UpdateStateKt")

package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo

/**
 * With no else branch, a new UpdateState subtype won't compile until it is listed here. Failed may
 * still yield null.
 */
fun UpdateState.updateInfoOrNull(): ClientUpdateInfo? = when (this) {
    is UpdateState.OptionalUpdateAvailable -> info
    is UpdateState.MandatoryUpdateRequired -> info
    is UpdateState.Downloading -> info
    is UpdateState.Verifying -> info
    is UpdateState.ReadyToInstall -> info
    is UpdateState.LaunchingInstaller -> info
    is UpdateState.Failed -> info
    UpdateState.Checking,
    UpdateState.Idle,
    is UpdateState.NoUpdate -> null
}
