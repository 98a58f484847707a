/*
 * Immutable snapshot of the login screen's fields, progress, authentication and error.
 */
package com.welbemex.ui.login

data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val isAuthenticated: Boolean = false,
    val errorMessage: String? = null
)
