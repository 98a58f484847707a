/*
 * Loads account status from the application container's repository and exposes it as a read-only
 * state flow. Each refresh sets the loading flag, then either replaces the state with the loaded
 * account or keeps the previous account and records an error message.
 */
package com.welbemex.ui.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welbemex.TnlApplication
import com.welbemex.domain.account.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: AccountRepository = (application as TnlApplication).appContainer.accountRepository
    private val _state = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    fun refresh() {
        // Skips a refresh while a load is still running, so overlapping loads don't race to write
        // the state.
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // Success builds a fresh state, which clears loading and any old error; failure keeps
            // the last account, clears loading and falls back to a fixed message when the error
            // has no message.
            repository.load()
                .onSuccess { account -> _state.value = AccountUiState(account = account) }
                .onFailure { error ->
                    _state.update { it.copy(loading = false, error = error.message ?: "Account status failed.") }
                }
        }
    }
}
