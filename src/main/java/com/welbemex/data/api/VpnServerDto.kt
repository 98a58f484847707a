/*
 * Describes one server; its user counts, read from current_users and max_users, are nullable and
 * may be absent.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class VpnServerDto(
    val id: Long,
    val name: String?,
    val available: Boolean,
    @SerializedName("current_users")
    val currentUsers: Int? = null,
    @SerializedName("max_users")
    val maxUsers: Int? = null
)
