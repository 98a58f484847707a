/*
 * Holds SSH connection settings parsed by Gson; each field is nullable with a null default, and
 * host, username and fingerprint also read from the listed alternate JSON keys.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class SshTransportDto(
    @SerializedName(value = "host", alternate = ["server"])
    val host: String? = null,
    val port: Int? = null,
    @SerializedName(value = "username", alternate = ["user"])
    val username: String? = null,
    @SerializedName(value = "host_key_fingerprint", alternate = ["host_key_sha256", "fingerprint"])
    val hostKeyFingerprint: String? = null,
    @SerializedName("remote_host")
    val remoteHost: String? = null,
    @SerializedName("remote_port")
    val remotePort: Int? = null
)
