/*
 * Disconnect call body that sends only the public key, as public_key.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class VpnDisconnectRequest(
    @SerializedName("public_key")
    val publicKey: String
)
