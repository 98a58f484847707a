/*
 * Opens one SSH session at a time with JSch, authenticating only by public key and pinning the
 * server's ed25519 host key, then binds a loopback port that forwards to the configured target.
 * connect stores the client, socket factory and session in fields before the handshake, so that
 * later calls or the failure cleanup can release them. forwardingPort is set only after the bind
 * succeeds. disconnect clears the session and client but not the socket factory or forwardingPort;
 * closeProtectedSocket and removeLocalForwarding release those.
 */
package com.welbemex.transport.ssh

import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.welbemex.domain.transport.SshClientConfig
import com.welbemex.transport.protection.VpnSocketProtector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SshConnectionManager(
    private val identitySource: SshIdentitySource,
    private val connectTimeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS
) : SshConnection {
    private var jsch: JSch? = null
    private var socketFactory: ProtectedSshSocketFactory? = null

    @Volatile
    private var session: Session? = null
    private var forwardingPort: Int? = null

    override val supportsProtectedSocket: Boolean = true

    override suspend fun connect(
        config: SshClientConfig,
        localPort: Int,
        vpnSocketProtector: VpnSocketProtector
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Every failure in this block, including these checks, is captured by runCatching and
            // returned as a failed Result rather than thrown.
            check(session == null) { "An SSH session is already active." }
            check(vpnSocketProtector.isReady) { "The Android VPN socket protector is not ready." }
            // validate returns a message only for a malformed fingerprint, so a bad pin fails
            // before any network work starts.
            SshHostKeyVerifier.validate(config.hostKeyFingerprint)?.let { error ->
                throw IllegalArgumentException(error)
            }

            // JSch.setConfig is static, so this maps ssh-ed25519 to the Android signature class
            // for every JSch instance in the process.
            JSch.setConfig(SSH_ED25519, AndroidEd25519Signature::class.java.name)
            val client = JSch()
            val localIdentity = identitySource.loadIdentity()
            // The private identity is closed in finally whether or not the conversion or
            // addIdentity succeeds.
            try {
                val loadedIdentity = JcaSshIdentity.from(
                    identityName = IDENTITY_NAME,
                    privateIdentity = localIdentity
                )
                client.addIdentity(loadedIdentity, null)
            } finally {
                localIdentity.close()
            }

            val factory = ProtectedSshSocketFactory(vpnSocketProtector, connectTimeoutMillis)
            val nextSession = client.getSession(
                config.username,
                config.host,
                config.port
            ).apply {
                setConfig("PreferredAuthentications", "publickey")
                setConfig("server_host_key", SSH_ED25519)
                // With strict checking, a CHANGED answer from the pinning repository below makes
                // the handshake fail instead of prompting.
                setConfig("StrictHostKeyChecking", "yes")
                setHostKeyRepository(SshHostKeyVerifier(config.hostKeyFingerprint))
                setSocketFactory(factory)
                // Keepalives go out every 15 seconds, and the session drops after 3 unanswered
                // ones, which makes isRunning report false.
                setServerAliveInterval(SERVER_ALIVE_INTERVAL_MILLIS)
                setServerAliveCountMax(SERVER_ALIVE_COUNT_MAX)
            }
            // Fields are assigned before connecting so that cleanupAfterFailedConnect and
            // disconnect act on these same objects.
            jsch = client
            socketFactory = factory
            session = nextSession
            try {
                nextSession.connect(connectTimeoutMillis)
                val assignedPort = nextSession.setPortForwardingL(
                    LOOPBACK_HOST,
                    localPort,
                    config.targetHost,
                    config.targetPort
                )
                // Passing 0 would let JSch choose a free port, and this check would then fail, so
                // callers must pass a concrete port.
                check(assignedPort == localPort) {
                    "SSH assigned an unexpected local forwarding port."
                }
                forwardingPort = assignedPort
            } catch (error: Throwable) {
                // Any failure, including the port check, clears all fields and releases resources,
                // then is rewrapped with the original as its cause.
                cleanupAfterFailedConnect(nextSession, client, factory)
                throw IllegalStateException(
                    "SSH authentication, host verification, or local forwarding failed: " +
                        (error.message ?: "unknown SSH error"),
                    error
                )
            }
        }
    }

    override suspend fun removeLocalForwarding() = withContext(Dispatchers.IO) {
        // The port is cleared even when the session is already gone, so isRunning turns false and
        // a repeat call does nothing. Delete errors are ignored.
        val boundPort = forwardingPort.also { forwardingPort = null }
        val currentSession = session
        if (boundPort != null && currentSession?.isConnected == true) {
            runCatching {
                currentSession.delPortForwardingL(LOOPBACK_HOST, boundPort)
            }
        }
    }

    /**
     * Clearing session first lets a later connect pass its check. Errors from each release step
     * are swallowed so that both steps run.
     */
    override suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        val currentSession = session
        session = null
        runCatching { currentSession?.disconnect() }
        val currentJsch = jsch
        jsch = null
        runCatching { currentJsch?.removeAllIdentity() }
    }

    /**
     * The field is cleared before close, so a second call finds null and does nothing.
     */
    override fun closeProtectedSocket() {
        val factory = socketFactory
        socketFactory = null
        factory?.close()
    }

    override suspend fun isRunning(): Boolean = withContext(Dispatchers.IO) {
        // Both conditions are needed: true only after forwarding was bound and before
        // removeLocalForwarding ran or the session dropped.
        session?.isConnected == true && forwardingPort != null
    }

    /**
     * State is cleared first, then each resource is released. Errors from disconnect and identity
     * removal are ignored.
     */
    private fun cleanupAfterFailedConnect(
        failedSession: Session,
        failedClient: JSch,
        failedSocketFactory: ProtectedSshSocketFactory
    ) {
        forwardingPort = null
        session = null
        jsch = null
        socketFactory = null
        runCatching { failedSession.disconnect() }
        runCatching { failedClient.removeAllIdentity() }
        failedSocketFactory.close()
    }

    private companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000
        const val IDENTITY_NAME = "tnl-android-device"
        const val LOOPBACK_HOST = "127.0.0.1"
        const val SERVER_ALIVE_INTERVAL_MILLIS = 15_000
        const val SERVER_ALIVE_COUNT_MAX = 3
        const val SSH_ED25519 = "ssh-ed25519"
    }
}
