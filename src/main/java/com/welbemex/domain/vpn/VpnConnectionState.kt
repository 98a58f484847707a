/*
 * Holds an immutable snapshot of the VPN session, server list, transport choice and benchmark
 * results, with defaults describing a disconnected session, and maps each VpnStatus to a
 * user-facing label.
 */
package com.welbemex.domain.vpn

import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportMetrics
import com.welbemex.domain.transport.TransportPreference
import com.welbemex.domain.transport.TransportType

data class VpnConnectionState(
    val status: VpnStatus = VpnStatus.Disconnected,
    val serverName: String? = null,
    val serverIp: String? = null,
    val assignedIp: String? = null,
    val selectedServerId: Long? = null,
    val serverOptions: List<VpnServerOption> = emptyList(),
    val serversLoading: Boolean = false,
    val serverListError: String? = null,
    val selectedPreference: TransportPreference = TransportPreference.IMITATION_STUN,
    /** Exclude Iran IPs. Default on. */
    val excludeIranIps: Boolean = true,
    val actualTransport: TransportType? = null,
    val transportAvailability: Map<TransportType, TransportAvailability> =
        TransportType.entries.associateWith { TransportAvailability.notReturned() },
    val metrics: TransportMetrics? = null,
    val lastTransportError: String? = null,
    val isBenchmarking: Boolean = false,
    val benchmarkingTransport: TransportType? = null,
    val benchmarkResults: List<TunnelBenchmarkResult> = emptyList(),
    val connectionProgressPercent: Int? = null,
    val connectedAtEpochMillis: Long? = null,
    val errorMessage: String? = null,
)

/**
 * The when has no else branch, so adding a VpnStatus value fails to compile until it gets a label
 * here.
 */
val VpnStatus.displayLabel: String
    get() = when (this) {
        VpnStatus.Disconnected -> "Disconnected"
        VpnStatus.Connecting -> "Connecting"
        VpnStatus.Connected -> "Connected"
        VpnStatus.Disconnecting -> "Disconnecting"
        // Recovering and Error do not show their own names: Recovering reads as not connected and
        // Error as disconnected.
        VpnStatus.Recovering -> "Not connected"
        VpnStatus.Error -> "Disconnected"
    }
