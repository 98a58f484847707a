@file:JvmName("VpnRepositoryKt")

package com.welbemex.domain.vpn

/**
 * Null gives false; surrounding whitespace and letter case are ignored.
 */
fun isClientUpdateRequiredError(message: String?): Boolean =
    message?.trim()?.equals("client_update_required", ignoreCase = true) == true
