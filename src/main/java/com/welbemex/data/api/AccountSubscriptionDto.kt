/*
 * Gson-mapped subscription details, with snake_case JSON keys bound through SerializedName. The
 * start and expiry times stay as nullable raw strings, and the remaining time comes as a count of
 * seconds.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class AccountSubscriptionDto(
    val plan: String,
    val status: String,
    @SerializedName("entitlement_days")
    val entitlementDays: Int,
    @SerializedName("starts_at")
    val startsAt: String?,
    @SerializedName("expires_at")
    val expiresAt: String?,
    @SerializedName("remaining_seconds")
    val remainingSeconds: Long,
    @SerializedName("max_concurrent_sessions")
    val maxConcurrentSessions: Int
)
