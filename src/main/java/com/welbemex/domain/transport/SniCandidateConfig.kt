/*
 * Holds one SNI candidate's id, fakeSni, utls and priority as immutable data.
 */
package com.welbemex.domain.transport

data class SniCandidateConfig(
    val id: String,
    val fakeSni: String,
    val utls: String,
    val priority: Int
)
