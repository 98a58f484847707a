/*
 * Builds the app's whole object graph once from a Context and exposes the pieces that screens and
 * services need. Shared instances are created first and handed to many consumers: the log
 * repository, native runtime, gost bridge, settings store, update gate and coroutine scope. One
 * list of transport providers feeds the supported-name registry, the availability evaluator, the
 * runtime coordinator and VpnRepository, so they all see the same transports. Kotlin runs property
 * initializers top to bottom, so each property must be declared below everything it uses. The
 * update manager reaches back into VpnRepository through its preparer before installing an update.
 */
package com.welbemex.di

import android.content.Context
import com.welbemex.data.api.TnlApiClient
import com.welbemex.data.storage.AppSettingsStore
import com.welbemex.data.storage.EncryptedCredentialStore
import com.welbemex.data.storage.SessionStore
import com.welbemex.data.updates.UpdateRepository
import com.welbemex.domain.account.AccountRepository
import com.welbemex.domain.auth.AuthRepository
import com.welbemex.domain.benchmark.BenchmarkCsvStore
import com.welbemex.domain.benchmark.ConnectionQualityProbe
import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.SupportedTransportRegistry
import com.welbemex.domain.transport.TransportAvailabilityEvaluator
import com.welbemex.domain.transport.TransportConfigParser
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportRuntimeCoordinator
import com.welbemex.domain.transport.TransportSelector
import com.welbemex.domain.transport.TransportType
import com.welbemex.domain.vpn.IranIpRouteExcluder
import com.welbemex.domain.vpn.VpnRepository
import com.welbemex.domain.vpn.WireGuardConfigBuilder
import com.welbemex.transport.awg.DirectAmneziaWGTransportProvider
import com.welbemex.transport.ghostunnel.AndroidLocalPortAllocator
import com.welbemex.transport.ghostunnel.AndroidProtectedGhostunnelSocketRelay
import com.welbemex.transport.ghostunnel.GhostunnelCertificateManager
import com.welbemex.transport.ghostunnel.GhostunnelConfigBuilder
import com.welbemex.transport.ghostunnel.GhostunnelNativeBridge
import com.welbemex.transport.ghostunnel.GhostunnelWstunnelTransportProvider
import com.welbemex.transport.gost.GostConfigBuilder
import com.welbemex.transport.gost.GostNativeBridge
import com.welbemex.transport.imitation.ProtocolImitationMode
import com.welbemex.transport.imitation.ProtocolImitationTransportProvider
import com.welbemex.transport.native_.AndroidNativeTransportRuntime
import com.welbemex.transport.network.AndroidNetworkIdentityProvider
import com.welbemex.transport.protection.AndroidVpnSocketProtector
import com.welbemex.transport.sni.AndroidSniProtectedRelay
import com.welbemex.transport.sni.SniGostCapabilityGate
import com.welbemex.transport.sni.SniGostTransportProvider
import com.welbemex.transport.sni.SniProfileSelector
import com.welbemex.transport.ssh.SshConnectionManager
import com.welbemex.transport.ssh.SshKeyManager
import com.welbemex.transport.ssh.SshWstunnelTransportProvider
import com.welbemex.transport.wstunnel.WstunnelConfigBuilder
import com.welbemex.transport.wstunnel.WstunnelNativeBridge
import com.welbemex.transport.wstunnel.WstunnelTransportProvider
import com.welbemex.updates.AndroidAppVersion
import com.welbemex.updates.AndroidUpdateManager
import com.welbemex.updates.ApkDownloader
import com.welbemex.updates.ApkInstallLauncher
import com.welbemex.updates.AppUpdatePreparer
import com.welbemex.updates.ClientUpdateGate
import com.welbemex.updates.UpdateVerifier
import com.welbemex.vpn.WireGuardKeyManager
import com.welbemex.vpn.WireGuardTunnelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first

/**
 * Every dependency is built eagerly in the constructor, so a second container would get its own
 * separate stores, bridges, scope and update gate.
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the objects built here never hold on to the Context
     * passed in, such as an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * One log repository is given to the tunnel manager, every native bridge, the providers,
     * AuthRepository and VpnRepository, so all their output lands in one place.
     */
    val logRepository = LogRepository()
    /**
     * The same instance goes to VpnRepository twice, as its settings store and as its transport
     * preference store. The update manager also reads its flows.
     */
    val appSettingsStore = AppSettingsStore(appContext)
    /**
     * AuthRepository, AccountRepository and VpnRepository share this store, so all three see the
     * same session.
     */
    val sessionStore = SessionStore()
    val credentialStore = EncryptedCredentialStore(appContext)
    /**
     * This one client is shared by auth, account, VPN and the update checker, and it is given two
     * backend URLs.
     */
    val apiClient = TnlApiClient(
        platform = "android",
        version = "0.8.5",
        channel = "stable",
        backendUrls = listOf("https://backend-one.example", "https://backend-two.example")
    )
    val keyManager = WireGuardKeyManager()
    /**
     * The route excluder is loaded from the app's assets when the container is built.
     */
    val configBuilder = WireGuardConfigBuilder(IranIpRouteExcluder.fromAsset(appContext))
    val tunnelManager = WireGuardTunnelManager(appContext, logRepository)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     * VpnRepository and the update manager both launch into it.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * VpnRepository and AndroidUpdateManager get the same gate instance, so both act on one shared
     * update state.
     */
    val updateGate = ClientUpdateGate()
    /**
     * The wstunnel, gost and ghostunnel bridges and VpnRepository all use this single native
     * runtime.
     */
    private val nativeRuntime = AndroidNativeTransportRuntime(appContext)
    private val wstunnelConfigBuilder = WstunnelConfigBuilder()
    private val wstunnelBridge = WstunnelNativeBridge(nativeRuntime, logRepository)
    /**
     * The SNI, ghostunnel and SSH providers all share one gost bridge.
     */
    private val gostBridge = GostNativeBridge(nativeRuntime, logRepository)
    private val gostConfigBuilder = GostConfigBuilder()
    /**
     * Shared by SshConnectionManager and VpnRepository, so both use the same SSH keys.
     */
    private val sshKeyManager = SshKeyManager(appContext)
    /**
     * This gate is used twice: through transportCapabilityGates, and through one evaluate() call
     * when VpnRepository is built. That second use is a snapshot taken at construction time.
     */
    private val sniGostCapabilityGate = SniGostCapabilityGate()
    /**
     * Nine providers, kept in the order written. Each ProtocolImitationTransportProvider pairs a
     * TransportType with the matching mode, and each provider that needs local ports gets its own
     * AndroidLocalPortAllocator instance. Adding a transport here makes it reach the registry,
     * evaluator, coordinator and VpnRepository together.
     */
    private val transportProviders: List<TransportProvider> = listOf(
        DirectAmneziaWGTransportProvider(),
        SniGostTransportProvider(
            relay = AndroidSniProtectedRelay(logRepository),
            gostBridge = gostBridge,
            gostConfigBuilder = gostConfigBuilder,
            portAllocator = AndroidLocalPortAllocator(),
            logRepository = logRepository,
        ),
        WstunnelTransportProvider(wstunnelBridge, wstunnelConfigBuilder, logRepository),
        GhostunnelWstunnelTransportProvider(
            ghostunnelBridge = GhostunnelNativeBridge(nativeRuntime, logRepository),
            gostBridge = gostBridge,
            protectedSocketRelay = AndroidProtectedGhostunnelSocketRelay(),
            certificateManager = GhostunnelCertificateManager(appContext),
            configBuilder = GhostunnelConfigBuilder(),
            gostConfigBuilder = gostConfigBuilder,
            portAllocator = AndroidLocalPortAllocator(),
            logRepository = logRepository,
        ),
        SshWstunnelTransportProvider(
            sshConnection = SshConnectionManager(sshKeyManager),
            gostBridge = gostBridge,
            gostConfigBuilder = gostConfigBuilder,
            portAllocator = AndroidLocalPortAllocator(),
            logRepository = logRepository,
        ),
        ProtocolImitationTransportProvider(TransportType.IMITATION_DNS, ProtocolImitationMode.DNS),
        ProtocolImitationTransportProvider(TransportType.IMITATION_SIP, ProtocolImitationMode.SIP),
        ProtocolImitationTransportProvider(TransportType.IMITATION_STUN, ProtocolImitationMode.STUN),
        ProtocolImitationTransportProvider(TransportType.IMITATION_QUIC, ProtocolImitationMode.QUIC),
    )
    /**
     * A list holding the one gate, passed to both the registry and the availability evaluator.
     */
    private val transportCapabilityGates = listOf(sniGostCapabilityGate)
    /**
     * The wire names are computed once from the providers and gates, and VpnRepository receives
     * only this fixed result.
     */
    private val supportedTransportNames = SupportedTransportRegistry(
        providers = transportProviders,
        capabilityGates = transportCapabilityGates,
    ).wireNames()
    /**
     * The session, credential and API dependencies are passed by position, so their order must
     * match the constructor.
     */
    val authRepository = AuthRepository(
        "https://backend-one.example",
        sessionStore,
        credentialStore,
        apiClient,
        logRepository
    )
    val accountRepository =
        AccountRepository(sessionStore, apiClient)
    /**
     * Declared after every dependency it takes, because of the top-to-bottom order of
     * initialization.
     */
    val vpnRepository = VpnRepository(
        context = appContext,
        sessionStore = sessionStore,
        apiClient = apiClient,
        wireGuardKeyManager = keyManager,
        sshKeyManager = sshKeyManager,
        appSettingsStore = appSettingsStore,
        configBuilder = configBuilder,
        tunnelManager = tunnelManager,
        transportProviders = transportProviders,
        transportPreferenceStore = appSettingsStore,
        transportConfigParser = TransportConfigParser(),
        transportAvailabilityEvaluator = TransportAvailabilityEvaluator(transportProviders, transportCapabilityGates),
        transportSelector = TransportSelector(),
        sniProfileSelector = SniProfileSelector(),
        transportRuntimeCoordinator = TransportRuntimeCoordinator(transportProviders),
        nativeRuntime = nativeRuntime,
        vpnSocketProtector = AndroidVpnSocketProtector(),
        networkIdentityProvider = AndroidNetworkIdentityProvider(appContext),
        scope = appScope,
        logRepository = logRepository,
        updateGate = updateGate,
        connectionQualityProbe = ConnectionQualityProbe(),
        csvStore = BenchmarkCsvStore(appContext),
        supportedTransportNames = supportedTransportNames,
        sniGostCapabilityAvailability = sniGostCapabilityGate.evaluate(),
    )
    /**
     * Downloads are kept in an "updates" folder under the cache directory. The channel and
     * startup-check providers call first() on their settings flows, so each call reads the value
     * current at that moment.
     */
    val updateManager = AndroidUpdateManager(
        currentVersion = AndroidAppVersion.current(appContext),
        updatesDirectory = appContext.cacheDir.resolve("updates"),
        checker = UpdateRepository("https://backend-one.example", apiClient),
        downloader = ApkDownloader(false),
        verifier = UpdateVerifier(""),
        installer = ApkInstallLauncher(appContext),
        preparer = object : AppUpdatePreparer {
            // This suspends until VpnRepository finishes its own preparation, and it works only
            // because vpnRepository is initialized above this object.
            override suspend fun prepareForAppUpdate() {
                // Failures from the VPN side abort the update preparation
                vpnRepository.prepareForAppUpdate().getOrThrow()
            }
        },
        gate = updateGate,
        channelProvider = { appSettingsStore.updateChannel.first() },
        startupCheckProvider = { appSettingsStore.checkForUpdatesOnStartup.first() },
        scope = appScope
    )
}
