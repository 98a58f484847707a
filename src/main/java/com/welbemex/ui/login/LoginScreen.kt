/*
 * Builds the app's main screen: a brand header, a three-tab row (VPN, account, update) and a
 * scrolling body that shows the content of the selected tab. State comes from four view models,
 * each collected as lifecycle-aware Compose state, and user actions are passed back to them as
 * callbacks. A connect tap goes to LoginViewModel.requestConnect. Its connectRequests flow is
 * collected into a VpnPermissionCollector, which holds the VPN view model, the context and an
 * activity-result launcher. The launcher's result then calls either connect or
 * onVpnPermissionDenied. Two private UpdateState extensions decide when an update banner, the tab
 * dot and a version string appear.
 */
package com.welbemex.ui.login

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welbemex.R
import com.welbemex.domain.vpn.VpnConnectionState
import com.welbemex.domain.vpn.VpnServerOption
import com.welbemex.domain.vpn.VpnStatus
import com.welbemex.domain.vpn.displayLabel
import com.welbemex.ui.account.AccountContent
import com.welbemex.ui.account.AccountViewModel
import com.welbemex.ui.home.HomeViewModel
import com.welbemex.ui.updates.UpdateContent
import com.welbemex.ui.updates.UpdateViewModel
import com.welbemex.updates.UpdateState

/**
 * Shared entry composable; the caller supplies the four view models and an onExit callback that
 * only the update tab can invoke.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    vpnViewModel: HomeViewModel,
    accountViewModel: AccountViewModel,
    updateViewModel: UpdateViewModel,
    onExit: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values freeze in the background and resume from the flows' current values.
    val loginState by viewModel.state.collectAsStateWithLifecycle()
    val vpnState by vpnViewModel.state.collectAsStateWithLifecycle()
    val accountState by accountViewModel.state.collectAsStateWithLifecycle()
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()
    // Only the MandatoryUpdateRequired state counts as mandatory; UpdateContent gets this flag so
    // it can change its behaviour.
    val mandatoryUpdate = updateState is UpdateState.MandatoryUpdateRequired
    // Drives the small dot on the Update tab; see hasAvailableUpdate for which states count.
    val hasUpdate = updateState.hasAvailableUpdate()
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so the selected tab resets to VPN_TAB when the
    // activity is recreated.
    var selectedTab by remember { mutableIntStateOf(VPN_TAB) }
    val scrollState = rememberScrollState()
    // Any result other than RESULT_OK, including the user cancelling the system dialog, is
    // reported as a denied permission rather than ignored.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            vpnViewModel.connect()
        } else {
            vpnViewModel.onVpnPermissionDenied()
        }
    }

    // Every resume asks the update view model to re-check; onPauseOrDispose is required by
    // LifecycleResumeEffect and has nothing to undo here.
    LifecycleResumeEffect(updateViewModel) {
        updateViewModel.onAppResumed()
        onPauseOrDispose { }
    }

    // Keyed on the LoginViewModel instance, so the collection restarts only if that instance
    // changes, and the captured context and launcher are the ones from that launch.
    LaunchedEffect(viewModel) {
        viewModel.connectRequests.collect(VpnPermissionCollector(vpnViewModel, context, permissionLauncher))
    }
    // Runs whenever either key changes. For example, switching to the account tab while
    // authenticated scrolls to the top and refreshes. Logging in while already on that tab also
    // refreshes. Switching to it while signed out only scrolls.
    LaunchedEffect(selectedTab, loginState.isAuthenticated) {
        scrollState.scrollTo(0)
        if (selectedTab == ACCOUNT_TAB && loginState.isAuthenticated) {
            accountViewModel.refresh()
        }
    }

    // imePadding and navigationBarsPadding keep the bottom fields and button clear of the keyboard
    // and the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        BrandHeader()

        // selectedTabIndex uses the same integer constants as the Tab children, so the children
        // must stay in the order 0, 1, 2.
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.primary,
            divider = {},
        ) {
            Tab(
                selected = selectedTab == VPN_TAB,
                onClick = { selectedTab = VPN_TAB },
                text = { Text(stringResource(R.string.login_vpn_tab)) },
            )
            Tab(
                selected = selectedTab == ACCOUNT_TAB,
                onClick = { selectedTab = ACCOUNT_TAB },
                text = { Text(stringResource(R.string.login_account_tab)) },
            )
            Tab(
                selected = selectedTab == UPDATE_TAB,
                onClick = { selectedTab = UPDATE_TAB },
                text = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // softWrap off and maxLines 1 keep the label on one line when the dot is
                        // added next to it.
                        Text("Update", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                        if (hasUpdate) {
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                        }
                    }
                },
            )
        }

        // weight(1f) gives this column the height left under the header and tabs, so only the tab
        // body scrolls, using the scrollState reset above.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The else branch covers UPDATE_TAB and would also catch any other index value.
            when (selectedTab) {
                // The connect button acts as a toggle: when connected it disconnects directly,
                // otherwise it goes through the login view model rather than calling
                // vpnViewModel.connect itself.
                VPN_TAB -> VpnContent(
                    loginState = loginState,
                    vpnState = vpnState,
                    updateState = updateState,
                    onUpdateClick = { selectedTab = UPDATE_TAB },
                    onUsernameChange = viewModel::updateUsername,
                    onPasswordChange = viewModel::updatePassword,
                    onConnectClick = {
                        if (vpnState.status == VpnStatus.Connected) {
                            vpnViewModel.disconnect()
                        } else {
                            viewModel.requestConnect()
                        }
                    },
                    onServerSelect = vpnViewModel::selectServer,
                    onRefreshServers = viewModel::refreshServers,
                    onExcludeIranIpsChange = vpnViewModel::setExcludeIranIps,
                )
                ACCOUNT_TAB -> AccountContent(
                    state = accountState,
                    onRefresh = accountViewModel::refresh,
                )
                else -> UpdateContent(
                    state = updateState,
                    isMandatory = mandatoryUpdate,
                    onCheck = updateViewModel::checkForUpdates,
                    onUpdateNow = updateViewModel::updateNow,
                    onExit = onExit,
                )
            }
        }
    }
}

/**
 * Fixed header row with the launcher artwork, the product name filling the remaining width, and a
 * small badge whose text comes from a string resource.
 */
@Composable
private fun BrandHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_artwork),
            contentDescription = null,
            modifier = Modifier.size(54.dp),
        )
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                text = "TNL VPN",
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Text(
                text = stringResource(R.string.brand_badge),
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Stateless VPN tab body; every value comes from the login, VPN and update states, and every
 * change goes out through the callbacks.
 */
@Composable
private fun VpnContent(
    loginState: LoginUiState,
    vpnState: VpnConnectionState,
    updateState: UpdateState,
    onUpdateClick: () -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConnectClick: () -> Unit,
    onServerSelect: (Long?) -> Unit,
    onRefreshServers: () -> Unit,
    onExcludeIranIpsChange: (Boolean) -> Unit,
) {
    val recovering = vpnState.status == VpnStatus.Recovering
    // Recovering, Connecting and Disconnecting all count as waiting. Connected, Error and any
    // other status do not.
    val waitingForConnection = recovering || vpnState.status == VpnStatus.Connecting || vpnState.status == VpnStatus.Disconnecting
    // isBusy combines login loading with VPN transitions. For example, Connecting with no login
    // load gives isBusy true, so the inputs and the button are disabled.
    val isBusy = loginState.isLoading || waitingForConnection
    // Connected is not busy, but the inputs are still locked, so credentials, server and routing
    // can't change during a live session.
    val inputsEnabled = !isBusy && vpnState.status != VpnStatus.Connected
    // A login error takes precedence. A VPN error is never shown verbatim; it only switches on a
    // generic message.
    val errorMessage = loginState.errorMessage ?: if (vpnState.errorMessage != null) "Unable to connect. Please try again." else null

    // The banner appears for the same states as the tab dot, and its button just switches to the
    // update tab.
    if (updateState.hasAvailableUpdate()) {
        UpdateAvailablePanel(updateState = updateState, onUpdate = onUpdateClick)
    }
    // Order matters in the status text: Connected is checked first, and Recovering before the
    // other waiting states, so it gets its own wording.
    ConnectionStatusPanel(
        status = vpnState.status,
        statusText = when {
            vpnState.status == VpnStatus.Connected -> "Secure connection active"
            recovering -> "Please wait \u2014 restoring your secure connection"
            waitingForConnection -> "Please wait \u2014 this may take several minutes"
            else -> "Ready to connect"
        },
        progressPercent = vpnState.connectionProgressPercent,
    )

    SectionLabel("Access")
    OutlinedTextField(
        value = loginState.username,
        onValueChange = onUsernameChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = inputsEnabled,
        label = { Text(stringResource(R.string.username)) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        singleLine = true,
    )
    OutlinedTextField(
        value = loginState.password,
        onValueChange = onPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = inputsEnabled,
        label = { Text(stringResource(R.string.password)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (!isBusy) onConnectClick() }),
        singleLine = true,
    )

    SectionLabel("Route")
    // The dropdown is locked by the same inputsEnabled flag as the text fields, and opening it
    // triggers a server refresh.
    ServerDropdown(
        selectedServerId = vpnState.selectedServerId,
        servers = vpnState.serverOptions,
        enabled = inputsEnabled,
        loading = vpnState.serversLoading,
        onRefresh = onRefreshServers,
        onSelect = onServerSelect,
    )
    // A server-list error is shown under the dropdown, separate from the connection error at the
    // bottom.
    vpnState.serverListError?.let { error ->
        Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = vpnState.excludeIranIps,
            onCheckedChange = onExcludeIranIpsChange,
            enabled = inputsEnabled,
        )
        Text("Don't route Iran IPs")
    }

    // The button stays enabled while Connected even if busy, so a user can always disconnect;
    // otherwise it is disabled during any login load or VPN transition.
    Button(
        onClick = onConnectClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = !isBusy || vpnState.status == VpnStatus.Connected,
    ) {
        Text(
            text = when {
                vpnState.status == VpnStatus.Connected -> "Disconnect"
                else -> "Connect"
            },
        )
    }

    // Holds the merged errorMessage from above, so the login error wins over the generic
    // connection text.
    errorMessage?.let {
        Text(text = it, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Compact banner whose title distinguishes mandatory from optional updates. The version line falls
 * back to a generic sentence when no version is known.
 */
@Composable
private fun UpdateAvailablePanel(
    updateState: UpdateState,
    onUpdate: () -> Unit,
) {
    // Null for states that carry no update info, and for Failed when its info is null; the text
    // below then uses the generic wording.
    val version = updateState.updateVersion()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (updateState is UpdateState.MandatoryUpdateRequired) {
                        "Update required"
                    } else {
                        "Update available"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = version?.let { "Version $it is ready" }
                        ?: "A new TNL VPN version is ready",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Button(onClick = onUpdate) {
                Text(stringResource(R.string.update_now))
            }
        }
    }
}

/**
 * Read-only dropdown; a null id means automatic server choice, listed as the first item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerDropdown(
    selectedServerId: Long?,
    servers: List<VpnServerOption>,
    enabled: Boolean,
    loading: Boolean,
    onRefresh: () -> Unit,
    onSelect: (Long?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Falls back through three cases. Id null gives "Auto". Id 7 missing from the list gives
    // "Server 7". Otherwise it shows the matching option's name.
    val selectedName = selectedServerId
        ?.let { id -> servers.firstOrNull { it.id == id }?.name ?: "Server $id" }
        ?: "Auto"
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {
            if (enabled) {
                expanded = it
                if (it) onRefresh()
            }
        },
    ) {
        // The loading placeholder appears only when nothing is cached yet. A refresh over an
        // existing list keeps showing the current selection.
        OutlinedTextField(
            value = if (loading && servers.isEmpty()) "Loading servers..." else selectedName,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text("Server") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        // Dismissing by tapping outside only collapses the menu; the selection is changed only
        // through the item clicks.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing Auto sends null, which the name logic above shows as "Auto".
            DropdownMenuItem(
                text = { Text("Auto") },
                onClick = {
                    onSelect(null)
                    expanded = false
                },
            )
            // Unavailable servers are still listed but disabled, so they are visible without being
            // selectable.
            servers.forEach { server ->
                DropdownMenuItem(
                    text = { Text(server.name) },
                    enabled = server.available,
                    onClick = {
                        onSelect(server.id)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Status card with a coloured dot, the status label, a caption and an optional progress bar along
 * its bottom edge.
 */
@Composable
private fun ConnectionStatusPanel(
    status: VpnStatus,
    statusText: String,
    progressPercent: Int?,
) {
    // Only Connected and Error get distinct colours; every other status shares the secondary
    // colour.
    val dotColor = when (status) {
        VpnStatus.Connected -> MaterialTheme.colorScheme.primary
        VpnStatus.Error -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.secondary
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Column {
            Row(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(dotColor),
                )
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(
                        text = status.displayLabel,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = statusText,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.78f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The bar appears only when a percent is supplied. Values are clamped before scaling,
            // so 130 fills the bar and -5 shows it empty.
            if (progressPercent != null) {
                LinearProgressIndicator(
                    progress = { progressPercent.coerceIn(0, 100) / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    color = Color(0xFF22C55E),
                    trackColor = Color(0xFF173524),
                )
            }
        }
    }
}

/**
 * Upper-cases the given label for the small section headings.
 */
@Composable
private fun SectionLabel(label: String) {
    Text(
        text = label.uppercase(),
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Tab indices must match the order of the Tab children in the TabRow.
 */
private const val VPN_TAB = 0
private const val ACCOUNT_TAB = 1
private const val UPDATE_TAB = 2

/**
 * In-progress download, verify and install states still count as an available update. Failed
 * counts only when it still carries update info.
 */
private fun UpdateState.hasAvailableUpdate(): Boolean = when (this) {
    is UpdateState.OptionalUpdateAvailable,
    is UpdateState.MandatoryUpdateRequired,
    is UpdateState.Downloading,
    is UpdateState.Verifying,
    is UpdateState.ReadyToInstall,
    is UpdateState.LaunchingInstaller -> true
    is UpdateState.Failed -> info != null
    else -> false
}

/**
 * Reads latestVersion from every state that carries update info; Failed may have none, hence the
 * safe call.
 */
private fun UpdateState.updateVersion(): String? = when (this) {
    is UpdateState.OptionalUpdateAvailable -> info.latestVersion
    is UpdateState.MandatoryUpdateRequired -> info.latestVersion
    is UpdateState.Downloading -> info.latestVersion
    is UpdateState.Verifying -> info.latestVersion
    is UpdateState.ReadyToInstall -> info.latestVersion
    is UpdateState.LaunchingInstaller -> info.latestVersion
    is UpdateState.Failed -> info?.latestVersion
    else -> null
}
