/*
 * Runs VpnRepository from the AppRunner container against its stub backend and VPN services under
 * Robolectric. Suspend calls that need the main looper go through drive, and the rest go through
 * runBlocking. After each call the test reads status, messages and the selected server from the
 * repository's state flow. It checks app.services to see whether a VPN controller exists.
 */
package com.welbemex.domain

import com.welbemex.data.storage.Session
import com.welbemex.domain.vpn.VpnStatus
import com.welbemex.stubs.AppRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The VPN repository's error paths, each ending in its message in the state. */
@RunWith(RobolectricTestRunner::class)
class VpnRepositoryTest {
    /**
     * Each test gets a fresh AppRunner, and tearDown closes it so its backend and services cannot
     * carry over into the next test.
     */
    private val app = AppRunner()
    private val repository = app.container.vpnRepository
    /**
     * Reads the latest snapshot on every access, so assertions made after a call see that call's
     * result.
     */
    private val state get() = repository.state.value

    @After
    fun tearDown() = app.close()

    /** Runs a repository call while the main looper and the VPN service are driven. */
    private fun drive(what: String, call: suspend () -> Unit) {
        // The call runs on IO instead of blocking the test thread, so app.until is free to pump
        // the looper while it waits, labelled by what, for the job to complete.
        val job = CoroutineScope(Dispatchers.IO).launch { call() }
        app.until(what) { job.isCompleted }
    }

    /**
     * Logs in against the stub backend and throws if the login is refused, so later steps start
     * with a saved session.
     */
    private fun signIn() = runBlocking {
        app.container.authRepository.login("alice", "wonderland").getOrThrow()
    }

    @Test
    fun withoutASessionConnectAndTheServerListAskToSignIn() {
        drive("connect") { repository.connect() }
        assertEquals(VpnStatus.Error to "Sign in before connecting.", state.status to state.errorMessage)
        runBlocking { repository.refreshServers() }
        assertEquals("Sign in to load servers.", state.serverListError)
        repository.clearError()
        assertNull(state.errorMessage)
    }

    @Test
    fun refusalsFromTheServerAndTheUserEndInError() {
        signIn()
        // Server 4 is refused as unavailable. Because the connect fails before any VPN service
        // starts, no controller exists afterwards.
        runBlocking { repository.selectServer(4) }
        drive("connect to an unavailable server") { repository.connect() }
        assertEquals(VpnStatus.Error to "Server is unavailable.", state.status to state.errorMessage)
        assertNull(app.services.controller)

        // A non-positive id is rejected, and the earlier selection of 4 is kept.
        runBlocking { repository.selectServer(0) }
        assertEquals("Server id must be positive." to 4L, state.errorMessage to state.selectedServerId)
        repository.markVpnPermissionDenied()
        assertEquals(VpnStatus.Error to "VPN permission was denied.", state.status to state.errorMessage)

        // Replaces the session with a token the backend does not accept, so listing servers
        // reports that the user is not signed in.
        app.container.sessionStore.save(Session("revoked", "bearer", "https://backend-one.example"))
        runBlocking { repository.refreshServers() }
        assertEquals("Not signed in.", state.serverListError)
    }

    @Test
    fun aFailedDisconnectCallStillEndsDisconnected() {
        signIn()
        drive("connect") { repository.connect() }
        assertEquals(VpnStatus.Connected, state.status)
        // With the backend closed, the disconnect request cannot reach it. The state still ends
        // disconnected, with no error and no controller left.
        app.backend.close()
        drive("disconnect") { repository.disconnect() }
        assertEquals(VpnStatus.Disconnected, state.status)
        assertNull(state.errorMessage)
        assertNull(app.services.controller)
    }
}
