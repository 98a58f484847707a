package com.welbemex.transport.sni

import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportType

interface TransportCapabilityGate {
    val type: TransportType
    fun evaluate(): TransportAvailability
}
