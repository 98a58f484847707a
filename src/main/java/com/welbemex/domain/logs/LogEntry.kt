/*
 * Holds one log record's timestamp, level and message as strings.
 */
package com.welbemex.domain.logs

data class LogEntry(
    val timestamp: String,
    val level: String,
    val message: String,
)
