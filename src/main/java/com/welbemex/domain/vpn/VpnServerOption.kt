/*
 * Describes one selectable server with its availability and user load.
 */
package com.welbemex.domain.vpn

data class VpnServerOption(
    val id: Long,
    val name: String,
    val available: Boolean,
    val currentUsers: Int,
    val maxUsers: Int,
)
