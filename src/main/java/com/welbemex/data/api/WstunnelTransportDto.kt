/*
 * Holds wstunnel transport settings read by Gson, mapping snake_case keys onto the local ports,
 * remote target and TLS options.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a partial or empty JSON object still deserializes, and
 * callers must check each value.
 */
data class WstunnelTransportDto(
    val url: String? = null,
    @SerializedName("preferred_local_ssh_port") val preferredLocalSshPort: Int? = null,
    @SerializedName("local_udp_port") val localUdpPort: Int? = null,
    @SerializedName("target_host") val targetHost: String? = null,
    @SerializedName("target_port") val targetPort: Int? = null,
    @SerializedName("http_upgrade_path_prefix") val httpUpgradePathPrefix: String? = null,
    @SerializedName("tls_sni_override") val tlsSniOverride: String? = null,
)
