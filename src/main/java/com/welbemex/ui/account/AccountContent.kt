package com.welbemex.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbemex.data.api.AccountUsageTotalsDto
import com.welbemex.ui.updates.UpdateRow
import com.welbemex.ui.updates.formatBytes

@Composable
fun AccountContent(
    state: AccountUiState,
    onRefresh: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Account", style = MaterialTheme.typography.titleMedium)
            // While a load runs, the spinner replaces the button, as on the update tab.
            if (state.loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            else TextButton(onClick = onRefresh) { Text("Refresh") }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A failed refresh keeps showing the last loaded account below its error.
        val account = state.account ?: return@Column
        UpdateRow("User", account.user.username + if (account.user.active) " (active)" else " (inactive)")
        val subscription = account.subscription
        if (subscription == null) {
            UpdateRow("Subscription", "No subscription")
        } else {
            UpdateRow("Plan", subscription.plan)
            UpdateRow("Status", subscription.status)
            UpdateRow("Expires", subscription.expiresAt ?: "Never")
        }
        UpdateRow("Sessions", "${account.connections.activeSessions} of ${account.connections.maximumSessions} active")
        UpdateRow("Used today", usageText(account.usage.today))
        UpdateRow("Used this month", usageText(account.usage.currentMonth))
    }
}

private fun usageText(usage: AccountUsageTotalsDto): String =
    "${formatBytes(usage.totalBytes)} (${formatBytes(usage.receivedBytes)} down, ${formatBytes(usage.sentBytes)} up)"
