/*
 * Passes home screen actions to the VPN repository taken from the application container and
 * exposes that repository's connection state unchanged. Suspending actions run in the view model
 * scope; permission and error callbacks call the repository directly on the caller's thread.
 */
package com.welbemex.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welbemex.TnlApplication
import com.welbemex.di.AppContainer
import com.welbemex.domain.vpn.VpnConnectionState
import com.welbemex.domain.vpn.VpnRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val container: AppContainer = (application as TnlApplication).appContainer
    private val repository: VpnRepository = container.vpnRepository
    /**
     * The same flow object as the repository's, so every change made by the actions below reaches
     * the screen only through the repository.
     */
    val state: StateFlow<VpnConnectionState> = repository.state

    /**
     * Each launch is cancelled if the view model is cleared before the repository call finishes.
     */
    fun connect() {
        viewModelScope.launch { repository.connect() }
    }

    fun disconnect() {
        viewModelScope.launch { repository.disconnect() }
    }

    fun selectServer(serverId: Long?) {
        viewModelScope.launch { repository.selectServer(serverId) }
    }

    fun setExcludeIranIps(enabled: Boolean) {
        viewModelScope.launch { repository.setExcludeIranIps(enabled) }
    }

    /**
     * Not launched in a coroutine, so the repository records this before the call returns.
     */
    fun onVpnPermissionRequested() {
        repository.markVpnPermissionRequested()
    }

    fun onVpnPermissionDenied() {
        repository.markVpnPermissionDenied()
    }

    fun clearError() {
        repository.clearError()
    }
}
