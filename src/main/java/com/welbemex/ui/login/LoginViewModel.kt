/*
 * Drives the login screen by keeping one LoginUiState in a StateFlow. At creation it tries an
 * automatic login from stored credentials. It signs in on demand before refreshing servers or
 * before a connect request. A successful connect request is signalled on connectRequests, a
 * one-shot event stream kept apart from the state, so the screen acts on it once instead of
 * re-reading a flag.
 */
package com.welbemex.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welbemex.TnlApplication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as TnlApplication).appContainer
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()
    /**
     * A buffer of one lets tryEmit succeed without suspending while a collector is still busy;
     * with no subscriber the event is dropped.
     */
    private val _connectRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val connectRequests: SharedFlow<Unit> = _connectRequests.asSharedFlow()

    init {
        viewModelScope.launch {
            // A store failure is held as a result instead of thrown, so it becomes the error
            // message below rather than ending the coroutine.
            val loadResult = runCatching { container.credentialStore.load() }
            val savedCredentials = loadResult.getOrNull()
            if (savedCredentials != null) {
                _state.update {
                    it.copy(
                        username = savedCredentials.username,
                        password = savedCredentials.password
                    )
                }
                // A failed auto-login leaves the fields filled and isAuthenticated false with no
                // error shown, so the user can retry by hand.
                val loginResult = container.authRepository.login(savedCredentials.username, savedCredentials.password)
                if (loginResult.isSuccess) {
                    _state.update { it.copy(isAuthenticated = true) }
                }
            }
            loadResult.onFailure { error ->
                _state.update { it.copy(errorMessage = error.message ?: "Saved credentials could not be loaded.") }
            }
        }
    }

    fun updateUsername(value: String) {
        val current = _state.value
        // Changing the username after authenticating clears the stored session and resets the
        // flag; retyping the same value keeps both.
        if (value != current.username && current.isAuthenticated) {
            container.sessionStore.clear()
        }
        _state.update {
            it.copy(
                username = value,
                isAuthenticated = if (value == current.username) it.isAuthenticated else false,
                errorMessage = null
            )
        }
    }
    /**
     * Unlike a username change, a password change leaves isAuthenticated as it is.
     */
    fun updatePassword(value: String) = _state.update { it.copy(password = value, errorMessage = null) }
    fun requestConnect() {
        requestConnection()
    }

    fun refreshServers() {
        val current = _state.value
        // Ignores the call while a login is running, so repeated taps do not start parallel
        // logins.
        if (current.isLoading) {
            return
        }

        // Every decision in the coroutine uses the snapshot taken above, not state read later.
        viewModelScope.launch {
            if (!current.isAuthenticated) {
                if (current.username.isBlank() || current.password.isBlank()) {
                    _state.update { it.copy(errorMessage = "Enter your username and password to load servers.") }
                    return@launch
                }

                _state.update { it.copy(isLoading = true, errorMessage = null) }
                val loginResult = container.authRepository.login(current.username, current.password)
                if (loginResult.isFailure) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isAuthenticated = false,
                            errorMessage = loginResult.exceptionOrNull()?.message ?: "Login failed."
                        )
                    }
                    return@launch
                }
                _state.update { it.copy(isLoading = false, isAuthenticated = true) }
            }

            // Reached only when the user was already authenticated or the login just succeeded.
            container.vpnRepository.refreshServers()
        }
    }

    private fun requestConnection() {
        val current = _state.value
        if (current.isLoading) {
            return
        }

        // When authenticated with a blank password, login is skipped and the event is emitted at
        // once; every other case, including a blank password while unauthenticated, goes through
        // login below.
        if (current.isAuthenticated && current.password.isBlank()) {
            _connectRequests.tryEmit(Unit)
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }

            val loginResult = container.authRepository.login(current.username, current.password)
            if (loginResult.isFailure) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        isAuthenticated = false,
                        errorMessage = loginResult.exceptionOrNull()?.message ?: "Login failed."
                    )
                }
                return@launch
            }

            _state.update { it.copy(isLoading = false, isAuthenticated = true) }
            // emit suspends until there is buffer space, so the event is not lost while the
            // collector is busy.
            _connectRequests.emit(Unit)
        }
    }
}
