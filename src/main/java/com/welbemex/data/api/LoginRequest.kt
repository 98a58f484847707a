package com.welbemex.data.api

/**
 * Sent as the JSON body of auth/login under these property names.
 */
data class LoginRequest(
    val username: String,
    val password: String,
)
