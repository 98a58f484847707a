/*
 * Immutable value holding four Int fields and four Long fields.
 */
package com.welbemex.domain.transport

data class AmneziaWgPacketProfile(
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val h1: Long,
    val h2: Long,
    val h3: Long,
    val h4: Long
)
