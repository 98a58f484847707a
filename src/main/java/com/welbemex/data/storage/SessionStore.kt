/*
 * In-memory holder that exposes the current session as a read-only StateFlow, null until saved.
 */
package com.welbemex.data.storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionStore {
    private val _session = MutableStateFlow<Session?>(null)
    val session = _session.asStateFlow()

    fun save(session: Session) { _session.value = session }
    fun clear() { _session.value = null }
}
