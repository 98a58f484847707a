/*
 * Gson-mapped counts of a user's sessions: how many are active, the maximum allowed and how many
 * are still available.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class AccountConnectionsDto(
    @SerializedName("active_sessions")
    val activeSessions: Int,
    @SerializedName("max_concurrent_sessions")
    val maximumSessions: Int,
    @SerializedName("available_sessions")
    val availableSessions: Int
)
