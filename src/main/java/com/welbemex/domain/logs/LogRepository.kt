package com.welbemex.domain.logs

// No-op logger: messages are accepted and discarded.
class LogRepository {
    fun info(message: String) {
    }
    
    /**
     * The throwable defaults to null, so callers may pass only a message.
     */
    fun error(message: String, throwable: Throwable? = null) {
    }
}
