/*
 * Carries Gson-mapped settings for a gost relay transport; each field is nullable and defaults to
 * null, so any key missing from the JSON stays null.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class GostTransportDto(
    @SerializedName("relay_protocol") val relayProtocol: String? = null,
    @SerializedName("server_port") val serverPort: Int? = null,
    @SerializedName("preferred_local_ssh_port") val preferredLocalSshPort: Int? = null,
    @SerializedName("local_udp_port") val localUdpPort: Int? = null,
    @SerializedName("local_udp_host") val localUdpHost: String? = null,
    @SerializedName("target_host") val targetHost: String? = null,
    @SerializedName("target_port") val targetPort: Int? = null,
    @SerializedName("keep_alive") val keepAlive: Boolean? = null,
    val ttl: String? = null,
    @SerializedName("ttl_seconds") val ttlSeconds: Int? = null
)
