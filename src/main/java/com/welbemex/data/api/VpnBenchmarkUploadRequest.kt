/*
 * Request body for uploading one VPN benchmark run: the results go as CSV text, alongside the run
 * and device identifiers and an optional server id.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class VpnBenchmarkUploadRequest(
    @SerializedName("run_id") val runId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("server_id") val serverId: Long? = null,
    @SerializedName("client_platform") val clientPlatform: String = "android",
    @SerializedName("client_version") val clientVersion: String,
    val csv: String,
)
