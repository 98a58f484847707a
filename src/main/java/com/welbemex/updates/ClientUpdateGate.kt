/*
 * Holds the mandatory-update flag and its metadata in state flows that observers read;
 * requireUpdate forces the flag on, and applyMetadata sets it and clears the metadata when false.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ClientUpdateGate : UpdateGate {
    private val _mandatoryUpdateRequired = MutableStateFlow(false)
    override val mandatoryUpdateRequired: StateFlow<Boolean> = _mandatoryUpdateRequired.asStateFlow()
    private val _mandatoryUpdateMetadata = MutableStateFlow<ClientUpdateInfo?>(null)
    override val mandatoryUpdateMetadata: StateFlow<ClientUpdateInfo?> = _mandatoryUpdateMetadata.asStateFlow()

    override fun requireUpdate(info: ClientUpdateInfo?) {
        // Metadata is written first so an observer reacting to the flag turning true reads the new
        // metadata.
        _mandatoryUpdateMetadata.value = info
        _mandatoryUpdateRequired.value = true
    }

    override fun applyMetadata(mandatory: Boolean) {
        _mandatoryUpdateRequired.value = mandatory
        if (!mandatory) _mandatoryUpdateMetadata.value = null
    }
}
