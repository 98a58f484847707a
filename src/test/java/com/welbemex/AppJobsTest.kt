package com.welbemex

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import com.welbemex.domain.transport.TransportType
import com.welbemex.domain.vpn.VpnStatus
import com.welbemex.stubs.AppRunner
import com.welbemex.updates.UpdateState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.config.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadows.ShadowNetwork

/** One test a job, each through the app's own screen as TnlApplication joins it, against the stubs. */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(qualifiers = "w411dp-h891dp")
class AppJobsTest {
    private lateinit var app: AppRunner

    @Before
    fun setUp() {
        app = AppRunner()
    }

    @After
    fun tearDown() {
        app.close()
    }

    private val vpn get() = app.container.vpnRepository.state.value

    private fun signInAndConnect() {
        app.type("Username", "alice")
        app.type("Password", "wonderland")
        app.click("Connect")
        app.grantVpnConsent()
        app.until("the tunnel") { vpn.status == VpnStatus.Connected && app.shows("Connected") }
    }

    /** Opening the server list signs in with the typed credentials first. */
    private fun openServerList() {
        app.type("Username", "alice")
        app.type("Password", "wonderland")
        app.click("Auto")
        app.until("the sign-in and the server list") { app.shows("Amsterdam") }
    }

    /** The AllowedIPs of the config the tunnel device was brought up with. */
    private fun tunnelAllowedIps(): List<String> {
        val manager = app.container.tunnelManager
        val backend = (manager.javaClass.getDeclaredField("backend\$delegate").apply { isAccessible = true }.get(manager) as Lazy<*>).value as GoBackend
        val running = GoBackend::class.java.getDeclaredField("running").apply { isAccessible = true }.get(backend) as Map<*, *>
        val up = running.values.single()!!
        val config = up.javaClass.getDeclaredField("config").apply { isAccessible = true }.get(up) as Config
        return config.peers.single().allowedIps
    }

    @Test
    fun startShowsTheBrandHeaderAndTheThreeTabs() {
        app.launch()
        listOf("TNL VPN", "SECURE", "VPN", "Account", "Update", "Disconnected", "Connect").forEach {
            assertTrue("shows $it", app.shows(it))
        }
    }

    @Test
    fun signInAndConnectBringsTheTunnelUpThroughTheStunRelay() {
        app.launch()
        app.click("Connect")
        app.until("the blank-field error") { app.shows("Username is required.") }
        app.type("Username", "alice")
        app.type("Password", "wrong")
        app.click("Connect")
        app.until("the login error") { app.shows("Login failed: unauthorized.") }

        signInAndConnect()
        assertEquals("Secure connection active", app.texts().first { it.startsWith("Secure") })
        assertEquals("alice", runBlocking { app.container.credentialStore.load() }?.username)
        assertEquals(TransportType.IMITATION_STUN, vpn.actualTransport)
        assertEquals("10.66.0.2/32", vpn.assignedIp)
        assertTrue(app.backend.stun.probesAnswered.get() > 0)
        assertTrue(app.container.tunnelManager.isRunning())
        val notifications = shadowOf(app.application.getSystemService(NotificationManager::class.java))
        assertEquals("TNL VPN connected", notifications.getNotification(1001).extras.getString("android.title"))
        assertEquals(1, app.backend.connections.size)
    }

    @Test
    fun disconnectTakesTheTunnelDownAndTellsTheServer() {
        app.launch()
        signInAndConnect()
        app.click("Disconnect")
        app.until("the disconnect") { vpn.status == VpnStatus.Disconnected && app.shows("Ready to connect") }
        assertFalse(app.container.tunnelManager.isRunning())
        assertTrue(app.backend.connections.isEmpty())
        assertNull(vpn.assignedIp)
        assertNull(app.services.controller)
    }

    @Test
    fun aPickedServerIsSavedAndSentOnConnectAndAutoClearsIt() {
        app.launch()
        openServerList()
        assertTrue(app.shows("Server 3"))
        assertFalse(app.isEnabled("Helsinki"))
        app.click("Amsterdam")
        app.until("the choice") { app.shows("Amsterdam") && vpn.selectedServerId == 2L }
        assertEquals(2L, runBlocking { app.container.appSettingsStore.selectedServerId.first() })
        signInAndConnect()
        assertEquals(2L, app.backend.connectRequests.last().get("server_id").asLong)
        assertEquals("Amsterdam", vpn.serverName)

        app.click("Disconnect")
        app.until("the disconnect") { vpn.status == VpnStatus.Disconnected }
        app.click("Amsterdam")
        app.until("the menu") { app.texts().count { it == "Amsterdam" } > 1 }
        app.click("Auto")
        app.until("auto") { vpn.selectedServerId == null }
        assertNull(runBlocking { app.container.appSettingsStore.selectedServerId.first() })
    }

    @Test
    fun theIranOptionIsSavedAndTakesIransBlocksOutOfTheTunnelRoutes() {
        app.launch()
        signInAndConnect()
        val routes = tunnelAllowedIps()
        assertFalse("0.0.0.0/0" in routes)
        assertEquals(listOf("0.0.0.0/7", "2.0.0.0/9", "2.128.0.0/12", "2.148.0.0/14"), routes.take(4))
        assertTrue("2.176.0.0/12" !in routes && "::/0" in routes)
        app.click("Disconnect")
        app.until("the disconnect") { vpn.status == VpnStatus.Disconnected }

        app.clickCheckbox()
        app.until("the option") { !vpn.excludeIranIps }
        assertFalse(runBlocking { app.container.appSettingsStore.excludeIranIps.first() })
        app.click("Connect")
        app.grantVpnConsent()
        app.until("the tunnel") { vpn.status == VpnStatus.Connected }
        assertEquals(listOf("0.0.0.0/0", "::/0"), tunnelAllowedIps())
    }

    @Test
    fun savedCredentialsSignInAgainOnTheNextStart() {
        runBlocking { app.container.credentialStore.save("alice", "wonderland") }
        app.launch()
        app.until("the automatic sign-in") { app.container.sessionStore.session.value != null }
        assertTrue(app.shows("alice"))
        assertTrue("/auth/login" in app.backend.requestPaths)
    }

    @Test
    fun theAccountTabShowsTheStatusRefreshesAndSaysWhenSignedOut() {
        app.launch()
        openServerList()
        app.click("Auto")
        app.click("Account")
        app.until("the account") { app.shows("Premium") }
        listOf("alice (active)", "active", "0 of 2 active", "1.3 MB (1.0 MB down, 256.0 KB up)").forEach {
            assertTrue("shows $it", app.shows(it))
        }
        val before = app.backend.requestPaths.count { it == "/account/status" }
        app.click("Refresh")
        app.until("the refresh") { app.backend.requestPaths.count { it == "/account/status" } > before && app.shows("Premium") }

        // Another username ends the session.
        app.click("VPN")
        app.type("Username", "bob")
        app.click("Account")
        app.click("Refresh")
        app.until("the signed-out error") { app.shows("Sign in to view subscription status.") }
    }

    @Test
    fun theUpdateTabOffersResumesVerifiesAndHandsTheApkToTheInstaller() {
        val apk = File("stubs/release-0.9.0.apk").readBytes()
        val updates = File(app.application.cacheDir, "updates").apply { mkdirs() }
        File(updates, "tnl-update-0.9.0.apk.part").writeBytes(apk.copyOf(4096))
        app.launch()
        app.click("Update")
        app.click("Check now")
        app.until("the offer") { app.shows("Latest version") && app.shows("0.9.0") }
        assertTrue(app.shows("10.3 KB"))
        app.click("Release notes")
        assertTrue(app.shows("Faster reconnects and a clearer account tab."))

        app.click("Update now")
        app.until("the installer permission") { app.shows("Allow TNL VPN to install unknown apps, then return and tap Continue installation.") }
        assertEquals("bytes=4096-", app.backend.rangeRequests.single())
        assertTrue(File(updates, "tnl-update-0.9.0.apk").readBytes().contentEquals(apk))
        shadowOf(app.application.packageManager).setCanRequestPackageInstalls(true)
        app.click("Continue installation")
        val started = mutableListOf<Intent>()
        app.until("the installer") {
            started += generateSequence { shadowOf(app.application).nextStartedActivity }
            started.any { it.action == Intent.ACTION_VIEW }
        }
        assertEquals("application/vnd.android.package-archive", started.first { it.action == Intent.ACTION_VIEW }.type)
        assertTrue(app.container.updateManager.state.value is UpdateState.LaunchingInstaller)
        assertFalse(app.shows("Exit app"))

        File(updates, "tnl-update-0.9.0.apk").delete()
        app.backend.data.release.minimumVersion = "0.9.0"
        app.click("Check now")
        app.until("the mandatory update") { app.shows("Required update") }
        assertTrue(app.shows("Exit app"))
    }

    @Test
    fun aConnectRefusedForAnOldVersionMakesTheUpdateMandatory() {
        app.launch()
        app.until("the startup check") { app.container.updateManager.state.value is UpdateState.OptionalUpdateAvailable }
        app.backend.data.release.minimumVersion = "0.9.0"
        app.type("Username", "alice")
        app.type("Password", "wonderland")
        app.click("Connect")
        app.grantVpnConsent()
        app.until("the refusal") { vpn.status == VpnStatus.Error }
        app.until("the mandatory update") { app.shows("Update required") }
        assertTrue(app.container.updateGate.mandatoryUpdateRequired.value)
        assertEquals("This app version is no longer supported. Please update to connect.", vpn.errorMessage)
        assertTrue(app.shows("Unable to connect. Please try again."))
    }

    @Test
    fun serviceEventsDisconnectOnRevokeAndReconnectOnDestroyOrNetworkChange() {
        app.launch()
        signInAndConnect()
        app.services.destroy()
        app.until("the recovery after the service died") { app.backend.connectRequests.size == 2 && vpn.status == VpnStatus.Connected }

        val callback = shadowOf(app.application.getSystemService(ConnectivityManager::class.java)).networkCallbacks.last()
        listOf(100, 101).forEach { id -> callback.onAvailable(ShadowNetwork.newInstance(id)) }
        app.until("the recovery after the network changed") { app.backend.connectRequests.size >= 3 && vpn.status == VpnStatus.Connected }

        app.services.controller!!.get().onRevoke()
        app.until("the revoke") { vpn.status == VpnStatus.Disconnected }
        assertEquals("VPN permission was revoked.", vpn.errorMessage)
        assertFalse(app.container.tunnelManager.isRunning())
    }

    @Test
    fun afterConnectingTheQualityRunIsKeptAndPendingResultsAreUploaded() {
        val pending = File(app.application.filesDir, "benchmarks/pending").apply { mkdirs() }
        File(pending, "earlier-run.csv").writeText("timestamp_utc,run_id\n2026-12-01T00:00:00Z,earlier-run\n")
        app.launch()
        signInAndConnect()
        app.until("the quality run") { vpn.benchmarkResults.isNotEmpty() && app.backend.benchmarkUploads.isNotEmpty() }
        val result = vpn.benchmarkResults.single()
        assertEquals(TransportType.IMITATION_STUN, result.transportType)
        assertNotNull(result.error)
        assertFalse(vpn.isBenchmarking)
        val upload = app.backend.benchmarkUploads.single()
        assertEquals("earlier-run", upload.get("run_id").asString)
        assertTrue(upload.get("csv").asString.contains("earlier-run"))
        // The store refuses the new record (its run-id pattern is empty), and the connection goes on.
        assertFalse(File(app.application.filesDir, "benchmarks/game-benchmark-results.csv").exists())
        assertEquals(VpnStatus.Connected, vpn.status)
    }
}
