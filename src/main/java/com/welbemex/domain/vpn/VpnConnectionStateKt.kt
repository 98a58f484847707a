@file:JvmName("VpnConnectionStateKt")

package com.welbemex.domain.vpn

/**
 * The when is exhaustive, so every new VpnStatus entry needs a label here.
 */
val VpnStatus.displayLabel: String
    get() = when (this) {
        VpnStatus.Disconnected -> "Disconnected"
        VpnStatus.Connecting -> "Connecting"
        VpnStatus.Connected -> "Connected"
        VpnStatus.Disconnecting -> "Disconnecting"
        VpnStatus.Recovering -> "Not connected"
        VpnStatus.Error -> "Disconnected"
    }
