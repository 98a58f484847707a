/*
 * Pairs a region label with an address, as GameRouteResult also records.
 */
package com.welbemex.domain.benchmark

data class GameRouteTarget(
    val region: String,
    val address: String,
)
