/*
 * Maps a login reply's access token and token type from snake_case JSON keys.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("token_type") val tokenType: String?
)
