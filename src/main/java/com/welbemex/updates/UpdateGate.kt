/*
 * Read-only state flows for a mandatory-update flag and its metadata, plus the two ways to change
 * them.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo

import kotlinx.coroutines.flow.StateFlow

interface UpdateGate {
    val mandatoryUpdateRequired: StateFlow<Boolean>
    val mandatoryUpdateMetadata: StateFlow<ClientUpdateInfo?>
    fun requireUpdate(info: ClientUpdateInfo? = null)
    fun applyMetadata(mandatory: Boolean)
}
