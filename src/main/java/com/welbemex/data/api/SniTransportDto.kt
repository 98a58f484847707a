/*
 * SNI transport settings: the connect port, a per-attempt timeout in milliseconds and a list of
 * candidates, each null if absent.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class SniTransportDto(
    @SerializedName("connect_port") val connectPort: Int? = null,
    @SerializedName("attempt_timeout_ms") val attemptTimeoutMs: Long? = null,
    val candidates: List<SniCandidateDto>? = null
)
