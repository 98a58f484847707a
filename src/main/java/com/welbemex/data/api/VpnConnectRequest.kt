/*
 * Holds the body of a VPN connect call. Gson writes each annotated property under its snake_case
 * JSON key, while platform keeps its own name.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Callers must supply the keys, the device fields, platform and supportedTransports.
 * clientPlatform, clientVersion, updateChannel and supportedVpnProtocols fall back to fixed
 * defaults, and serverId and requestedTransport stay null unless set.
 */
data class VpnConnectRequest(
    @SerializedName("server_id")
    val serverId: Long? = null,
    @SerializedName("public_key")
    val publicKey: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_name")
    val deviceName: String,
    val platform: String,
    @SerializedName("wireguard_public_key")
    val wireGuardPublicKey: String,
    @SerializedName("ssh_public_key")
    val sshPublicKey: String,
    @SerializedName("client_platform")
    val clientPlatform: String = "android",
    @SerializedName("client_version")
    val clientVersion: String = "unknown",
    @SerializedName("update_channel")
    val updateChannel: String = "stable",
    @SerializedName("supported_transports")
    val supportedTransports: List<String>,
    @SerializedName("supported_vpn_protocols")
    val supportedVpnProtocols: List<String> = listOf("amneziawg", "wireguard"),
    @SerializedName("requested_transport")
    val requestedTransport: String? = null
)
