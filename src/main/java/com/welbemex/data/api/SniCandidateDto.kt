/*
 * One SNI candidate as read by Gson: an id, the fake_sni name, a utls value and a priority.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class SniCandidateDto(
    val id: String? = null,
    @SerializedName("fake_sni") val fakeSni: String? = null,
    val utls: String? = null,
    val priority: Int? = null
)
