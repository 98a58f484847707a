/*
 * Top-level account status reply with user, subscription, connection and usage sections; only the
 * subscription is declared nullable.
 */
package com.welbemex.data.api

data class AccountStatusResponse(
    val user: AccountUserDto,
    val subscription: AccountSubscriptionDto?,
    val connections: AccountConnectionsDto,
    val usage: AccountUsageDto
)
