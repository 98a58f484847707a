/*
 * Carries a WireGuard tunnel configuration parsed by Gson, with snake_case JSON keys mapped
 * through SerializedName and the rest matched by property name.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so an absent key yields null.
 */
data class WireGuardConfigDto(
    val server: String?,
    @SerializedName("server_public_key") val serverPublicKey: String?,
    @SerializedName("assigned_ip") val assignedIp: String?,
    val dns: String?,
    val endpoint: String?,
    @SerializedName("allowed_ips") val allowedIps: String?,
    @SerializedName("persistent_keepalive") val persistentKeepalive: Int?,
    val protocol: String? = null,
    val amneziawg: AmneziaWGConfigDto? = null,
    val mtu: Int? = null,
)
