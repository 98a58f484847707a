/*
 * Holds one account user's name and whether it is active.
 */
package com.welbemex.data.api

data class AccountUserDto(
    val username: String,
    val active: Boolean
)
