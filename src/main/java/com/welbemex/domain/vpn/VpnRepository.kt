/*
 * Holds a single VpnConnectionState in a StateFlow that the UI observes; every method changes it
 * by copying the previous value. Connect, disconnect and recovery are launched in the injected
 * scope and serialised on one mutex, and the methods ending in Locked assume the caller already
 * holds that mutex. A connect starts the VPN service, waits for its socket protector, asks the
 * backend for a session, ranks transport candidates and tries them in order until one carries a
 * WireGuard handshake. It then launches a job that benchmarks the link, uploads pending results
 * and watches the handshake. Service callbacks lead into recover, which tears down and reconnects
 * only while the status is still Connected.
 */
package com.welbemex.domain.vpn

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.google.gson.JsonParser
import com.welbemex.data.api.TnlApiClient
import com.welbemex.data.api.TnlApiService
import com.welbemex.data.api.VpnBenchmarkUploadRequest
import com.welbemex.data.api.VpnConnectRequest
import com.welbemex.data.api.VpnDisconnectRequest
import com.welbemex.data.storage.AppSettingsStore
import com.welbemex.data.storage.Session
import com.welbemex.data.storage.SessionStore
import com.welbemex.domain.benchmark.BenchmarkCsvEntry
import com.welbemex.domain.benchmark.BenchmarkCsvStore
import com.welbemex.domain.benchmark.ConnectionQualityProbe
import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.LastWorkingTransportKey
import com.welbemex.domain.transport.SniGostTransportConfig
import com.welbemex.domain.transport.SniProfileHistoryKey
import com.welbemex.domain.transport.TransportAttemptTimestamps
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportAvailabilityEvaluator
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportConfigParser
import com.welbemex.domain.transport.TransportMetrics
import com.welbemex.domain.transport.TransportPreferenceStore
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportRuntimeCoordinator
import com.welbemex.domain.transport.TransportSelector
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.native_.NativeTransportRuntime
import com.welbemex.transport.network.AndroidNetworkIdentityProvider
import com.welbemex.transport.protection.VpnSocketProtector
import com.welbemex.transport.sni.SniProfileSelector
import com.welbemex.transport.ssh.SshIdentitySource
import com.welbemex.updates.AndroidAppVersion
import com.welbemex.updates.UpdateGate
import com.welbemex.vpn.TnlVpnService
import com.welbemex.vpn.VpnServiceEventListener
import com.welbemex.vpn.VpnServiceEvents
import com.welbemex.vpn.WireGuardKeyManager
import com.welbemex.vpn.WireGuardTunnelManager
import java.io.IOException
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

/**
 * Owns the VPN tab's state: the server list and options, connecting through the transports the
 * server offers, the tunnel, and what happens while connected. Every failure is logged and shown
 * in the state; nothing is thrown to the caller.
 */
class VpnRepository(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val apiClient: TnlApiClient,
    private val wireGuardKeyManager: WireGuardKeyManager,
    private val sshKeyManager: SshIdentitySource,
    private val appSettingsStore: AppSettingsStore,
    private val configBuilder: WireGuardConfigBuilder,
    private val tunnelManager: WireGuardTunnelManager,
    private val transportProviders: List<TransportProvider>,
    private val transportPreferenceStore: TransportPreferenceStore,
    private val transportConfigParser: TransportConfigParser,
    private val transportAvailabilityEvaluator: TransportAvailabilityEvaluator,
    private val transportSelector: TransportSelector,
    private val sniProfileSelector: SniProfileSelector,
    private val transportRuntimeCoordinator: TransportRuntimeCoordinator,
    private val nativeRuntime: NativeTransportRuntime,
    private val vpnSocketProtector: VpnSocketProtector,
    private val networkIdentityProvider: AndroidNetworkIdentityProvider,
    private val scope: CoroutineScope,
    private val logRepository: LogRepository,
    private val updateGate: UpdateGate,
    private val connectionQualityProbe: ConnectionQualityProbe,
    private val csvStore: BenchmarkCsvStore,
    private val supportedTransportNames: List<String>,
    private val sniGostCapabilityAvailability: TransportAvailability,
) : VpnServiceEventListener {
    /**
     * Outside code reads only the read-only view below; all writes go through update on this flow.
     */
    private val _state = MutableStateFlow(VpnConnectionState())
    val state: StateFlow<VpnConnectionState> = _state.asStateFlow()

    /** Connect, disconnect and recovery run one at a time. */
    private val operationMutex = Mutex()

    /**
     * Set only after a transport has carried a handshake, and cleared in tearDown;
     * disconnectLocked reads it to know which session and key to report to the backend.
     */
    @Volatile
    private var active: ActiveConnection? = null

    /**
     * Set by disconnectLocked and reset at the start of each connect; onVpnServiceDestroyed reads
     * it outside the mutex to tell a requested stop from the service going away on its own.
     */
    @Volatile
    private var stopRequested = false

    /**
     * The job launched after a successful connect, which benchmarks and then watches the
     * handshake; tearDown cancels it so a watcher cannot trigger recovery for a tunnel that is
     * already closed.
     */
    private var connectedJob: Job? = null

    init {
        // Assigns this repository as the receiver of the service callbacks handled by the
        // overrides below.
        VpnServiceEvents.listener = this
        // Loading is asynchronous, so the state keeps the VpnConnectionState defaults until this
        // finishes; on failure the defaults stay and the error is logged.
        scope.launch {
            runCatching {
                val excludeIranIps = appSettingsStore.excludeIranIps.first()
                val selectedServerId = appSettingsStore.selectedServerId.first()
                val preference = transportPreferenceStore.transportPreference.first()
                _state.update {
                    it.copy(excludeIranIps = excludeIranIps, selectedServerId = selectedServerId, selectedPreference = preference)
                }
            }.onFailure { logRepository.error("VPN settings could not be loaded", it) }
        }
    }

    suspend fun refreshServers() {
        // Without a session it only shows a sign-in message and makes no request.
        val session = sessionStore.session.value ?: run {
            _state.update { it.copy(serversLoading = false, serverListError = "Sign in to load servers.") }
            return
        }
        _state.update { it.copy(serversLoading = true, serverListError = null) }
        runCatching {
            // call turns an IOException into an IllegalStateException and successBody does the
            // same for a non-2xx reply, so both reach onFailure with a readable message.
            val response = call { api(session).vpnServers(authorization(session)) }
            val servers = response.successBody("Server list")
            // A missing name becomes "Server 7" for id 7, and missing user counts become 0.
            servers.map { server ->
                VpnServerOption(
                    id = server.id,
                    name = server.name ?: "Server ${server.id}",
                    available = server.available,
                    currentUsers = server.currentUsers ?: 0,
                    maxUsers = server.maxUsers ?: 0,
                )
            }
        }.onSuccess { options ->
            _state.update { it.copy(serverOptions = options, serversLoading = false) }
        }.onFailure { error ->
            logRepository.error("Server list failure", error)
            // Existing serverOptions are kept on failure; only the loading flag and the error
            // change.
            _state.update { it.copy(serversLoading = false, serverListError = error.message ?: "Servers could not be loaded.") }
        }
    }

    suspend fun selectServer(serverId: Long?) {
        // The state changes only once the store has saved the id; connectLocked reads the id back
        // from the store, not from the state.
        runCatching { appSettingsStore.saveSelectedServerId(serverId) }
            .onSuccess { _state.update { it.copy(selectedServerId = serverId) } }
            .onFailure { error ->
                logRepository.error("Server selection failure", error)
                _state.update { it.copy(errorMessage = error.message) }
            }
    }

    suspend fun setExcludeIranIps(enabled: Boolean) {
        // connectLocked reads the flag from the store when it builds the config, so a change
        // applies to the next connection.
        runCatching { appSettingsStore.saveExcludeIranIps(enabled) }
            .onSuccess { _state.update { it.copy(excludeIranIps = enabled) } }
            .onFailure { error ->
                logRepository.error("Route option failure", error)
                _state.update { it.copy(errorMessage = error.message) }
            }
    }

    fun markVpnPermissionRequested() {
        logRepository.info("VPN permission requested")
    }

    fun markVpnPermissionDenied() {
        logRepository.info("VPN permission denied")
        // Ends in the same Error status that a failed connect leaves.
        _state.update { it.copy(status = VpnStatus.Error, errorMessage = "VPN permission was denied.") }
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /** Ignored while a connection is being made or is up. Runs in the app's scope. */
    suspend fun connect() {
        // The work runs in the injected scope, so if the caller is cancelled it only stops waiting
        // in join while the connect goes on.
        scope.launch {
            operationMutex.withLock {
                val status = _state.value.status
                // A second request while Connecting or Connected does nothing; Disconnected, Error
                // and Recovering all go ahead.
                if (status == VpnStatus.Connecting || status == VpnStatus.Connected) return@withLock
                connectLocked(VpnStatus.Connecting)
            }
        }.join()
    }

    suspend fun disconnect() {
        // Queues behind any connect in progress on the mutex, so a disconnect requested
        // mid-connect runs after that connect has succeeded or failed.
        scope.launch { operationMutex.withLock { disconnectLocked(errorMessage = null) } }.join()
    }

    /** Disconnects a live connection and stops native processes left behind, before an install. */
    suspend fun prepareForAppUpdate(): Result<Unit> = runCatching {
        // Skipped when already Disconnected or in Error; any other status, Connecting included,
        // goes through disconnect and waits for the mutex.
        if (_state.value.status != VpnStatus.Disconnected && _state.value.status != VpnStatus.Error) disconnect()
        val stopped = nativeRuntime.stopOrphans()
        logRepository.info("Stopped $stopped native transport processes before the update")
    }.onFailure { logRepository.error("Update preparation failure", it) }

    override fun onVpnServiceRevoked() {
        logRepository.info("VPN permission revoked")
        // Not joined: the callback returns at once and the teardown runs later in the scope.
        scope.launch { operationMutex.withLock { disconnectLocked(errorMessage = "VPN permission was revoked.") } }
    }

    override fun onVpnServiceDestroyed() {
        // stopRequested separates a requested stop, where the service is expected to go away, from
        // the service ending while the user still wants the connection.
        if (_state.value.status == VpnStatus.Connected && !stopRequested) recover("VPN service destroyed")
    }

    override fun onUnderlyingNetworkChanged() {
        if (_state.value.status == VpnStatus.Connected) recover("Underlying network changed")
    }

    private fun recover(reason: String) {
        logRepository.info("$reason, reconnecting")
        scope.launch {
            operationMutex.withLock {
                // Checked again under the mutex: a disconnect or an earlier recover queued ahead
                // changes the status, so several triggers reconnect only once.
                if (_state.value.status != VpnStatus.Connected) return@withLock
                _state.update { it.copy(status = VpnStatus.Recovering) }
                // Tears down first so the old transport and tunnel are stopped before new ones
                // start.
                tearDown()
                connectLocked(VpnStatus.Recovering)
            }
        }
    }

    /**
     * Caller must hold operationMutex. progressStatus is kept throughout the attempt, so a
     * recovery shows Recovering rather than Connecting; any exception ends in the catch block,
     * which tears down, stops the service and leaves Error.
     */
    private suspend fun connectLocked(progressStatus: VpnStatus) {
        stopRequested = false
        val startedAt = SystemClock.elapsedRealtime()
        // Each step also clears errorMessage, so a previous failure is not shown during a new
        // attempt.
        fun progress(percent: Int) = _state.update {
            it.copy(status = progressStatus, connectionProgressPercent = percent, errorMessage = null)
        }
        progress(5)
        try {
            val session = sessionStore.session.value ?: error("Sign in before connecting.")
            val keyPair = appSettingsStore.getOrCreateWireGuardKeyPair(wireGuardKeyManager)
            val deviceId = appSettingsStore.getOrCreateDeviceId()
            val sshPublicKey = sshKeyManager.getOrCreatePublicIdentity().publicKey
            val selectedServerId = appSettingsStore.selectedServerId.first()
            val excludeIranIps = appSettingsStore.excludeIranIps.first()
            val preference = transportPreferenceStore.transportPreference.first()
            progress(10)
            TnlVpnService.start(context)
            // Polls every 100 ms for up to 10 s, and the null returned on timeout becomes an
            // error; provider.start receives the protector, so it must be ready first.
            withTimeoutOrNull(PROTECTOR_TIMEOUT_MILLIS) {
                while (!vpnSocketProtector.isReady) delay(PROTECTOR_POLL_MILLIS)
            } ?: error("The VPN service did not start.")
            progress(20)

            // The same WireGuard public key fills both publicKey and wireGuardPublicKey; a
            // preference without a manual type sends no requested transport.
            val response = call {
                api(session).connect(
                    authorization(session),
                    VpnConnectRequest(
                        serverId = selectedServerId,
                        publicKey = keyPair.publicKey,
                        deviceId = deviceId,
                        deviceName = Build.MODEL ?: "Android",
                        platform = "android",
                        wireGuardPublicKey = keyPair.publicKey,
                        sshPublicKey = sshPublicKey,
                        clientVersion = AndroidAppVersion.current(context),
                        updateChannel = appSettingsStore.updateChannel.first(),
                        supportedTransports = supportedTransportNames,
                        requestedTransport = preference.manualType?.wireName,
                    ),
                )
            }
            if (!response.isSuccessful) {
                val message = errorMessage(response)
                // The update gate is triggered before the error is thrown, so the update
                // requirement is recorded even though this connect fails.
                if (isClientUpdateRequiredError(message)) {
                    updateGate.requireUpdate()
                    error("This app version is no longer supported. Please update to connect.")
                }
                // Otherwise the server's own message is shown, or a fallback such as "Connect
                // failed: HTTP 503."
                error(message ?: "Connect failed: HTTP ${response.code()}.")
            }
            val body = response.body() ?: error("Connect returned an empty response.")
            val wireGuard = body.wireguard ?: error("Invalid VPN response: missing wireguard.")
            val serverPublicKey = wireGuard.serverPublicKey ?: error("Invalid VPN response: missing server_public_key.")
            progress(30)

            val parsed = transportConfigParser.parse(body)
            // If the server returns SNI_GOST but this device cannot run it, the device's own
            // availability replaces the evaluator's verdict for that type, since the pair added on
            // the right overrides the same key.
            val availability = transportAvailabilityEvaluator.evaluate(parsed).let { evaluated ->
                if (TransportType.SNI_GOST in parsed.returnedTypes && !sniGostCapabilityAvailability.isAvailable) {
                    evaluated + (TransportType.SNI_GOST to sniGostCapabilityAvailability)
                } else {
                    evaluated
                }
            }
            _state.update { it.copy(transportAvailability = availability, selectedPreference = preference) }
            // Key for transport history: the selected server id, else the WireGuard server, else
            // the endpoint, else "auto". Paired with the network identity, it remembers results
            // per server and per network.
            val serverIdentity = selectedServerId?.toString() ?: wireGuard.server ?: wireGuard.endpoint ?: "auto"
            val networkIdentity = networkIdentityProvider.current().safeIdentifier
            val lastWorkingKey = LastWorkingTransportKey.create(serverIdentity, networkIdentity)
            val sniProfileKey = SniProfileHistoryKey.create(serverIdentity, networkIdentity)
            // Each SNI config becomes one candidate per profile, so progress and the attempt count
            // treat every profile as a separate attempt.
            val candidates = transportSelector.selectCandidates(
                preference = preference,
                configs = parsed.configs,
                availability = availability,
                lastWorking = transportPreferenceStore.getLastWorkingTransport(lastWorkingKey),
            ).flatMap { config -> expandSniProfiles(config, sniProfileKey) }
            if (candidates.isEmpty()) {
                // Lists why each type the server returned is unavailable, joined with "; "; if the
                // server returned none, the text ends with "the server returned none."
                error(
                    "No transport is available: " +
                        availability.filterKeys { it in parsed.returnedTypes }.entries
                            .joinToString("; ") { (type, value) -> "${type.displayName}: ${value.description}" }
                            .ifEmpty { "the server returned none." },
                )
            }
            progress(40)

            var lastError: String? = null
            for ((index, candidate) in candidates.withIndex()) {
                // A candidate with no matching provider is not attempted; its reason only becomes
                // lastError.
                val provider = transportProviders.firstOrNull { it.type == candidate.type }
                if (provider == null) {
                    lastError = "No Android provider is installed for ${candidate.type.displayName}."
                    continue
                }
                // Spreads progress from 40 towards 80 over the candidates: with 4 candidates,
                // attempts start at 40, 50, 60 and 70.
                progress(40 + 40 * index / candidates.size)
                val attempt = runCatching {
                    transportRuntimeCoordinator.prepareFor(provider)
                    val transportStartedAt = SystemClock.elapsedRealtime()
                    // getOrThrow turns a failed start into an exception, so the shared failure
                    // path below handles it.
                    val result = provider.start(candidate, vpnSocketProtector).getOrThrow()
                    val transportReadyAt = SystemClock.elapsedRealtime()
                    progress(85)
                    val configText = configBuilder.build(
                        keyPair = keyPair,
                        wireGuard = wireGuard,
                        endpointOverride = result.wireGuardEndpoint,
                        mtuOverride = result.wireGuardMtuOverride,
                        excludeIranIps = excludeIranIps,
                        excludedApplications = if (result.requiresTnlAppVpnBypass) listOf(context.packageName) else emptyList(),
                    )
                    val wireGuardStartedAt = SystemClock.elapsedRealtime()
                    // Wall-clock time is passed because the handshake wait takes an epoch value,
                    // while the other timestamps use elapsedRealtime.
                    val tunnelStartedAtEpochMillis = System.currentTimeMillis()
                    tunnelManager.start(configText)
                    val handshakeObservedAt = tunnelManager.waitForRecentHandshake(
                        serverPublicKey,
                        tunnelStartedAtEpochMillis,
                        HANDSHAKE_TIMEOUT_MILLIS,
                    )
                    // quality is null here and is filled in by benchmark after the connection is
                    // up.
                    AttemptMeasurement(
                        metrics = TransportMetrics.from(
                            TransportAttemptTimestamps(
                                connectionStartedAtMillis = startedAt,
                                transportStartedAtMillis = transportStartedAt,
                                transportReadyAtMillis = transportReadyAt,
                                wireGuardStartedAtMillis = wireGuardStartedAt,
                                handshakeObservedAtMillis = handshakeObservedAt,
                            ),
                        ),
                        quality = null,
                    )
                }
                // On failure the tunnel and this provider are stopped and the loop moves on;
                // lastError keeps only the latest reason, which becomes the final error if no
                // candidate succeeds.
                val measurement = attempt.getOrElse { error ->
                    logRepository.error("${candidate.type.displayName} attempt failure", error)
                    lastError = "${candidate.type.displayName}: ${error.message ?: "transport failed"}"
                    _state.update { it.copy(lastTransportError = lastError) }
                    runCatching { tunnelManager.stop() }
                    runCatching { provider.stop() }
                    continue
                }

                // Saved only after a handshake, so the lastWorking value given to the selector
                // next time on this server and network reflects this success.
                transportPreferenceStore.saveLastWorkingTransport(lastWorkingKey, candidate.type)
                if (candidate is SniGostTransportConfig) {
                    // After expandSniProfiles each SNI candidate holds exactly one profile, which
                    // single() relies on.
                    transportPreferenceStore.saveLastSuccessfulSniProfile(sniProfileKey, candidate.sni.candidates.single().id)
                }
                val connection = ActiveConnection(session, keyPair, serverPublicKey)
                // Set only on success, so disconnectLocked reports a key to the backend only for a
                // connection that came up.
                active = connection
                // Prefers the name from the loaded server list, then the WireGuard server, then
                // the transport's server address.
                val serverName = _state.value.serverOptions.firstOrNull { it.id == selectedServerId }?.name
                    ?: wireGuard.server ?: candidate.serverAddress
                _state.update {
                    it.copy(
                        status = VpnStatus.Connected,
                        serverName = serverName,
                        serverIp = wireGuard.server ?: candidate.serverAddress,
                        assignedIp = wireGuard.assignedIp,
                        actualTransport = candidate.type,
                        metrics = measurement.metrics,
                        connectionProgressPercent = null,
                        connectedAtEpochMillis = System.currentTimeMillis(),
                        errorMessage = null,
                    )
                }
                TnlVpnService.markConnected(context)
                logRepository.info("Connected through ${candidate.type.displayName}")
                // The benchmark runs first; the watcher then loops until the handshake goes stale
                // or tearDown cancels this job.
                connectedJob = scope.launch {
                    benchmark(connection, candidate, measurement, deviceId, selectedServerId, serverName)
                    watchHandshake(serverPublicKey)
                }
                // Returning here skips the error below and the catch block, leaving the connection
                // up.
                return
            }
            // Reached only when every candidate failed or had no provider.
            error(lastError ?: "No transport could be started.")
        } catch (error: Exception) {
            logRepository.error("Connect failure", error)
            // Stops whatever the attempt had started before the service is stopped and Error is
            // shown.
            tearDown()
            TnlVpnService.stop(context)
            _state.update {
                it.disconnected().copy(status = VpnStatus.Error, errorMessage = error.message ?: "Unable to connect.")
            }
        }
    }

    /** An SNI transport is tried once per profile, the last successful profile first. */
    private suspend fun expandSniProfiles(config: TransportConfig, profileKey: String): List<TransportConfig> {
        // Non-SNI configs pass through as a single candidate.
        if (config !is SniGostTransportConfig) return listOf(config)
        val lastProfile = transportPreferenceStore.getLastSuccessfulSniProfile(profileKey)
        // The order comes from sniProfileSelector with the last successful profile as a hint; each
        // copy keeps the rest of the config unchanged.
        return sniProfileSelector.order(config.sni.candidates, lastProfile).map { candidate ->
            config.copy(sni = config.sni.copy(candidates = listOf(candidate)))
        }
    }

    /** Turns a tunnel whose handshake went stale into a reconnect. */
    private suspend fun watchHandshake(serverPublicKey: String) {
        while (true) {
            // Checks every 30 s; a handshake older than 180 s triggers recover, which proceeds
            // only while still Connected.
            delay(HANDSHAKE_CHECK_INTERVAL_MILLIS)
            if (!tunnelManager.hasRecentHandshake(serverPublicKey, HANDSHAKE_MAX_AGE_MILLIS)) {
                recover("WireGuard handshake is stale")
                // Returns after one recover, so the stale handshake is not reported again at each
                // interval.
                return
            }
        }
    }

    private suspend fun benchmark(
        connection: ActiveConnection,
        config: TransportConfig,
        measurement: AttemptMeasurement,
        deviceId: String,
        serverId: Long?,
        serverName: String,
    ) {
        // Shows which transport is being measured while the probe runs.
        _state.update { it.copy(isBenchmarking = true, benchmarkingTransport = config.type) }
        // A probe failure leaves quality null, which records the run as failed with "No game route
        // answered."
        val quality = runCatching { connectionQualityProbe.measure() }
            .onFailure { logRepository.error("Connection quality probe failure", it) }
            .getOrNull()
        val measured = measurement.copy(quality = quality)
        val result = TunnelBenchmarkResult(
            transportType = config.type,
            responseTimeMillis = quality?.averageMillis?.roundToLong(),
            error = if (quality?.averageMillis == null) "No game route answered." else null,
        )
        _state.update {
            it.copy(
                isBenchmarking = false,
                benchmarkingTransport = null,
                benchmarkResults = TunnelBenchmarkRanking.merge(it.benchmarkResults, result),
            )
        }
        // Null when the probe gave no quality, so the CSV row then has no stability and no score.
        val ranked = measured.quality?.let { RankedCandidate(config, it) }
        // A refused CSV append is logged and does not stop the upload of runs already pending.
        runCatching {
            csvStore.append(
                BenchmarkCsvEntry(
                    runId = BenchmarkCsvStore.createRunId(),
                    server = serverName,
                    phase = "connected",
                    ordinal = 1,
                    transportType = config.type.wireName,
                    displayName = config.type.displayName,
                    outcome = if (result.succeeded) "success" else "failed",
                    stability = ranked?.quality,
                    benchmarkScore = ranked?.quality?.score,
                    error = result.error,
                ),
            )
        }.onFailure { logRepository.error("Benchmark record refused", it) }
        // Uploads every pending run, not only this one; a run is marked uploaded only after its
        // upload succeeds.
        uploadPendingBenchmarks(connection.session, deviceId, serverId)
    }

    private suspend fun uploadPendingBenchmarks(session: Session, deviceId: String, serverId: Long?) {
        // If the pending list cannot be read, nothing is uploaded this time.
        val pending = runCatching { csvStore.pending() }
            .onFailure { logRepository.error("Pending benchmarks could not be read", it) }
            .getOrDefault(emptyList())
        for (item in pending) {
            runCatching {
                val request = VpnBenchmarkUploadRequest(
                    runId = item.runId,
                    deviceId = deviceId,
                    serverId = serverId,
                    clientVersion = AndroidAppVersion.current(context),
                    csv = item.csv,
                )
                // A failed upload throws here, so markUploaded below is skipped for that run and
                // the loop continues with the next.
                call { api(session).uploadBenchmarkResults(authorization(session), request) }.successBody("Benchmark upload")
                csvStore.markUploaded(item.runId)
            }.onFailure { logRepository.error("Benchmark upload failure", it) }
        }
    }

    private suspend fun disconnectLocked(errorMessage: String?) {
        // Set first, so a service-destroyed callback during this teardown does not start a
        // recovery.
        stopRequested = true
        _state.update { it.copy(status = VpnStatus.Disconnecting, errorMessage = null) }
        // Captured before tearDown clears active, so the backend call still has the session and
        // key.
        val connection = active
        tearDown()
        // With no connection that came up, only the local teardown happens and the backend is not
        // called.
        if (connection != null) {
            runCatching {
                val response = call {
                    api(connection.session).disconnect(
                        authorization(connection.session),
                        VpnDisconnectRequest(connection.keyPair.publicKey),
                    )
                }
                // A failed backend disconnect is only logged; the local state still ends as
                // Disconnected.
                response.successBody("Disconnect")
            }.onFailure { logRepository.error("Disconnect call failure", it) }
        }
        TnlVpnService.stop(context)
        // errorMessage is applied after disconnected(), so a revoked permission shows its message
        // while the status is Disconnected.
        _state.update { it.disconnected().copy(errorMessage = errorMessage) }
        logRepository.info("Disconnected")
    }

    /** Stops what a connection started: its jobs, the tunnel and every transport. */
    private suspend fun tearDown() {
        // Cancelled first so the handshake watcher cannot call recover while the tunnel is being
        // stopped.
        connectedJob?.cancel()
        connectedJob = null
        active = null
        // Each stop is guarded separately, so a tunnel failure does not prevent stopping the
        // transports.
        runCatching { tunnelManager.stop() }.onFailure { logRepository.error("Tunnel stop failure", it) }
        runCatching { transportRuntimeCoordinator.stopAll() }.onFailure { logRepository.error("Transport stop failure", it) }
    }

    /**
     * Clears connection details but keeps the server list, selections, transport availability,
     * benchmark results and errorMessage, which callers set themselves.
     */
    private fun VpnConnectionState.disconnected() = copy(
        status = VpnStatus.Disconnected,
        serverName = null,
        serverIp = null,
        assignedIp = null,
        actualTransport = null,
        metrics = null,
        isBenchmarking = false,
        benchmarkingTransport = null,
        connectionProgressPercent = null,
        connectedAtEpochMillis = null,
    )

    /**
     * A service is created per call from the session's backend URL.
     */
    private fun api(session: Session): TnlApiService = apiClient.create(session.backendUrl)

    /** Network failures read as one message, as in AuthRepository and AccountRepository. */
    private suspend fun <T> call(block: suspend () -> Response<T>): Response<T> =
        try {
            block()
        } catch (exception: IOException) {
            // The original IOException stays attached as the cause for the log.
            throw IllegalStateException("Unable to reach the TNL service.", exception)
        }

    private fun <T> Response<T>.successBody(what: String): T {
        // Prefers the server's message; otherwise gives e.g. "Disconnect failed: HTTP 500."
        if (!isSuccessful) throw IllegalStateException(errorMessage(this) ?: "$what failed: HTTP ${code()}.")
        return body() ?: throw IllegalStateException("$what returned an empty response.")
    }

    /** The JSON "message", or else "error", of a failed response. */
    private fun errorMessage(response: Response<*>): String? =
        response.errorBody()?.string()?.let { body ->
            runCatching {
                // Any parse problem, such as a body that is not a JSON object, gives null, and
                // callers fall back to a message built from the HTTP code.
                val json = JsonParser.parseString(body).asJsonObject
                json.get("message")?.asString ?: json.get("error")?.asString
            }.getOrNull()
        }

    /** Capitalises the token type, as AccountRepository does: "bearer" gives "Bearer abc". */
    private fun authorization(session: Session): String =
        "${session.tokenType.replaceFirstChar { it.uppercase() }} ${session.accessToken}"

    /**
     * Timings in milliseconds for the protector wait in connectLocked and for the handshake
     * checks.
     */
    private companion object {
        const val PROTECTOR_TIMEOUT_MILLIS = 10_000L
        const val PROTECTOR_POLL_MILLIS = 100L
        const val HANDSHAKE_TIMEOUT_MILLIS = 20_000L
        const val HANDSHAKE_CHECK_INTERVAL_MILLIS = 30_000L
        /** WireGuard renews its handshake every 120 s; a minute of slack on top. */
        const val HANDSHAKE_MAX_AGE_MILLIS = 180_000L
    }
}

/**
 * Null gives false; surrounding whitespace and letter case are ignored.
 */
fun isClientUpdateRequiredError(message: String?): Boolean =
    message?.trim()?.equals("client_update_required", ignoreCase = true) == true
