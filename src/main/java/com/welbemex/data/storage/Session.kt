/*
 * Immutable value holding an access token, its type and backend URL.
 */
package com.welbemex.data.storage

data class Session(
    val accessToken: String,
    val tokenType: String,
    val backendUrl: String,
)
