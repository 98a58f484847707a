/*
 * Exposes the update manager's state to the UI and passes user actions on to it, running suspend
 * calls in the view model's scope. A startup check is followed by a re-check every fifteen minutes
 * until the scope is cancelled.
 */
package com.welbemex.ui.updates

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welbemex.TnlApplication
import com.welbemex.updates.AndroidUpdateManager
import com.welbemex.updates.UpdateState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The Application must be a TnlApplication, or the cast in getApplication fails.
     */
    private val manager: AndroidUpdateManager = getApplication<TnlApplication>().appContainer.updateManager

    val state: StateFlow<UpdateState> = manager.state

    init {
        // Check once on startup, then re-check periodically while the scope is active.
        viewModelScope.launch {
            // Wrapped so that a failed startup check still lets the periodic loop start.
            runCatching { manager.checkOnStartup() }
            while (isActive) {
                // The delay comes first, so the first re-check runs fifteen minutes after startup.
                delay(UPDATE_CHECK_INTERVAL_MS)
                runCatching { manager.checkForUpdates() }
            }
        }
    }

    fun checkForUpdates() {
        viewModelScope.launch {
            runCatching { manager.checkForUpdates() }
        }
    }

    fun updateNow() {
        viewModelScope.launch {
            runCatching { manager.updateNow() }
        }
    }

    fun later() {
        manager.dismissOptionalUpdate()
    }

    fun onAppResumed() {
        manager.onAppResumed()
    }

    private companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        const val UPDATE_CHECK_INTERVAL_MS = 15 * 60 * 1000L
    }
}
