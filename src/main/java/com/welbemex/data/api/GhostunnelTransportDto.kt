/*
 * Holds Gson-mapped settings for a ghostunnel transport: a local listen address, the target it
 * forwards to, and an optional server name override.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class GhostunnelTransportDto(
    @SerializedName("listen_host") val listenHost: String? = null,
    @SerializedName("listen_port") val listenPort: Int? = null,
    @SerializedName("target_host") val targetHost: String? = null,
    @SerializedName("target_port") val targetPort: Int? = null,
    @SerializedName("override_server_name") val overrideServerName: String? = null
)
