/*
 * Handles each connect event by clearing the home screen's error. If VpnService.prepare returns no
 * intent, VPN consent is already granted and it connects at once. Otherwise it marks the
 * permission request as pending on the view model and launches the system consent intent through
 * the activity-result launcher.
 */
package com.welbemex.ui.login

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.welbemex.ui.home.HomeViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class VpnPermissionCollector(
    private val vpnViewModel: HomeViewModel,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        vpnViewModel.clearError()
        val intent = VpnService.prepare(context)
        if (intent == null) {
            vpnViewModel.connect()
        } else {
            vpnViewModel.onVpnPermissionRequested()
            permissionLauncher.launch(intent)
        }
    }
}
