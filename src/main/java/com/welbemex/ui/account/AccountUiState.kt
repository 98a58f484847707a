/*
 * Holds the account screen's state: load flag, loaded status, error message.
 */
package com.welbemex.ui.account

import com.welbemex.data.api.AccountStatusResponse

data class AccountUiState(
    val loading: Boolean = false,
    val account: AccountStatusResponse? = null,
    val error: String? = null,
)
