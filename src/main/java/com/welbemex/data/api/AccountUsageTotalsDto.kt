/*
 * Received, sent and total byte counts for one period, from snake_case JSON.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class AccountUsageTotalsDto(
    @SerializedName("rx_bytes")
    val receivedBytes: Long,
    @SerializedName("tx_bytes")
    val sentBytes: Long,
    @SerializedName("total_bytes")
    val totalBytes: Long
)
