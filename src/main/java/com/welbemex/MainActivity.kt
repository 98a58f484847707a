/*
 * Hosts the app's single Compose screen and tells the update manager each time the activity
 * resumes. onCreate builds four view models and hands them all to LoginScreen, passing the home
 * view model in as its vpn view model. onResume reaches the update manager through the
 * application's container.
 */
package com.welbemex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welbemex.ui.account.AccountViewModel
import com.welbemex.ui.home.HomeViewModel
import com.welbemex.ui.login.LoginScreen
import com.welbemex.ui.login.LoginViewModel
import com.welbemex.ui.theme.WelbeMexTheme
import com.welbemex.ui.updates.UpdateViewModel

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        (application as TnlApplication).appContainer.updateManager.onAppResumed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            WelbeMexTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                    contentColor = MaterialTheme.colorScheme.onBackground
                ) {
                    // viewModel() scopes each instance to this activity's ViewModelStore, so the
                    // same objects come back across recompositions and configuration changes.
                    val updateViewModel: UpdateViewModel = viewModel()
                    val loginViewModel: LoginViewModel = viewModel()
                    val homeViewModel: HomeViewModel = viewModel()
                    val accountViewModel: AccountViewModel = viewModel()
                    LoginScreen(
                        viewModel = loginViewModel,
                        vpnViewModel = homeViewModel,
                        accountViewModel = accountViewModel,
                        updateViewModel = updateViewModel,
                        onExit = { finishAffinity() }
                    )
                }
            }
        }
    }
}
