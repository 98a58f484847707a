/*
 * Gson-mapped usage totals for today and the current month.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

data class AccountUsageDto(
    val today: AccountUsageTotalsDto,
    @SerializedName("current_month")
    val currentMonth: AccountUsageTotalsDto
)
