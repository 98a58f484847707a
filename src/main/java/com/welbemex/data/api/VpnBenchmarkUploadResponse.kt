/*
 * Reply to a benchmark upload, giving the stored record's id and status.
 */
package com.welbemex.data.api

data class VpnBenchmarkUploadResponse(
    val id: Long,
    val status: String,
)
