/*
 * Runs the VPN as a foreground service and keeps a static reference to the live instance, so
 * companion helpers can protect sockets from the tunnel and callers can start it, mark it
 * connected and stop it with intents. On creation it registers a network callback and pins each
 * accepted non-VPN network as the VPN's underlying network. On Android 12 and later that callback
 * tracks the best-matching non-VPN internet network; otherwise it tracks the default network,
 * filtered to non-VPN capabilities. A start intent shows a connecting notification, an update
 * intent re-posts it as connected, and a stop intent flags the stop as intentional before
 * stopping. Network switches after the first, revocation, and destruction that was not requested
 * are reported to VpnServiceEvents.listener.
 */
package com.welbemex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welbemex.R
import java.net.DatagramSocket
import java.net.Socket

class TnlVpnService : VpnService() {
    /**
     * Remembers the last accepted underlying network, so only a change from one non-null network
     * to a different one is reported.
     */
    private val networkChangeDetector = UnderlyingNetworkChangeDetector<Network>()
    /**
     * Chooses the notification wording; update intents set it, and any other intent except stop
     * clears it.
     */
    private var connected = false
    /**
     * Set only by the stop action, so onDestroy skips the destroyed event when the stop was
     * requested.
     */
    private var intentionalStop = false
    /**
     * Records which registration succeeded: each callback method acts only in its own mode, and
     * onDestroy unregisters only when this is not None.
     */
    private var networkCallbackMode = NetworkCallbackMode.None
    private lateinit var connectivityManager: ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The best-matching request already demands INTERNET and NOT_VPN, so every network
            // offered here is accepted without a capability check.
            if (networkCallbackMode == NetworkCallbackMode.BestNonVpn) {
                acceptUnderlyingNetwork(network)
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // The default network may be a VPN, so this mode passes on only networks that report
            // NOT_VPN and lack the VPN transport.
            if (networkCallbackMode != NetworkCallbackMode.DefaultFiltered) return
            if (
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                acceptUnderlyingNetwork(network)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Makes this instance the target of the companion's protect helpers and isActive until
        // onDestroy clears it.
        activeService = this
        // Must be assigned before the next call, which registers a callback through it.
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        registerUnderlyingNetworkCallback()
        // The channel must exist before onStartCommand posts notifications on CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or action, like ACTION_START, takes the else branch.
        when (intent?.action) {
            ACTION_STOP -> {
                // Set before stopSelf, so the onDestroy that follows treats the stop as requested
                // and sends no destroyed event.
                intentionalStop = true
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_UPDATE -> {
                // Re-posting under the same id replaces the shown notification; startForeground is
                // not called again.
                connected = true
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, buildNotification())
                return START_NOT_STICKY
            }

            else -> {
                connected = false
                // This answers the startForegroundService call made by start(); connected was just
                // cleared, so the notification shows the connecting text.
                startForeground(NOTIFICATION_ID, buildNotification())
                return START_NOT_STICKY
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    override fun onRevoke() {
        // The listener hears about revocation first; super.onRevoke then stops the service, and
        // onDestroy also reports destruction because intentionalStop is still false.
        VpnServiceEvents.listener?.onVpnServiceRevoked()
        super.onRevoke()
    }

    override fun onDestroy() {
        if (networkCallbackMode != NetworkCallbackMode.None) {
            // A failing unregister is swallowed so the rest of teardown still runs.
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        }
        networkCallbackMode = NetworkCallbackMode.None
        // Cleared only while it still points here, so a newer instance is not erased.
        if (activeService === this) {
            activeService = null
        }
        if (!intentionalStop) {
            VpnServiceEvents.listener?.onVpnServiceDestroyed()
        }
        super.onDestroy()
    }

    private fun registerUnderlyingNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // Set before the attempt; if registration throws, the fallback below replaces it.
            networkCallbackMode = NetworkCallbackMode.BestNonVpn
            val registered = runCatching {
                connectivityManager.registerBestMatchingNetworkCallback(
                    request,
                    networkCallback,
                    Handler(mainLooper),
                )
            }.isSuccess
            if (registered) return
        }
        // Fallback, also reached when the Android 12 registration throws: track the system default
        // network and filter out VPNs in onCapabilitiesChanged.
        networkCallbackMode = NetworkCallbackMode.DefaultFiltered
        val registered = runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }.isSuccess
        // With no callback registered, no underlying network is ever set and onDestroy skips
        // unregistering.
        if (!registered) {
            networkCallbackMode = NetworkCallbackMode.None
        }
    }

    private fun acceptUnderlyingNetwork(network: Network) {
        // A failure here is ignored, so change detection still runs.
        runCatching {
            @Suppress("DEPRECATION")
            setUnderlyingNetworks(arrayOf(network))
        }
        // The first network is not reported: wifi followed by cellular reports once, and cellular
        // offered again reports nothing.
        if (networkChangeDetector.accept(network)) {
            VpnServiceEvents.listener?.onUnderlyingNetworkChanged()
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(if (connected) "TNL VPN connected" else "TNL VPN connecting")
            .setContentText(if (connected) "Secure connection active" else "Please wait")
            .setOngoing(true)
            .setSilent(true)
            .build()

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "TNL VPN",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        /**
         * Written in onCreate and onDestroy on the main thread and read by the helpers below from
         * any thread.
         */
        @Volatile
        private var activeService: TnlVpnService? = null

        private const val ACTION_START = "com.welbemex.vpn.START"
        private const val ACTION_STOP = "com.welbemex.vpn.STOP"
        private const val ACTION_UPDATE = "com.welbemex.vpn.UPDATE"
        private const val CHANNEL_ID = "tnl_vpn"
        private const val NOTIFICATION_ID = 1001

        /**
         * True from onCreate until onDestroy of the instance that is currently registered.
         */
        fun isActive(): Boolean = activeService != null

        /**
         * Rejects negative descriptors; returns false when no service is active or protect throws.
         */
        fun protectSocketFd(fd: Int): Boolean =
            fd >= 0 && activeService?.let { service -> runCatching { service.protect(fd) }.getOrDefault(false) } == true

        fun protectSocket(socket: Socket): Boolean {
            // Connected or closed sockets are refused outright, because protect only affects
            // routing when it is applied before connecting.
            if (socket.isConnected || socket.isClosed) return false
            return activeService?.let { service -> runCatching { service.protect(socket) }.getOrDefault(false) } == true
        }

        fun protectDatagramSocket(socket: DatagramSocket): Boolean {
            // Same rule as protectSocket, applied to UDP sockets.
            if (socket.isConnected || socket.isClosed) return false
            return activeService?.let { service -> runCatching { service.protect(socket) }.getOrDefault(false) } == true
        }

        fun start(context: Context) {
            val intent = Intent(context, TnlVpnService::class.java).setAction(ACTION_START)
            // startForegroundService obliges onStartCommand's else branch to call startForeground
            // promptly.
            ContextCompat.startForegroundService(context, intent)
        }

        fun markConnected(context: Context) {
            val intent = Intent(context, TnlVpnService::class.java).setAction(ACTION_UPDATE)
            // Sends ACTION_UPDATE, which only switches the notification to the connected wording.
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, TnlVpnService::class.java).setAction(ACTION_STOP)
            context.startService(intent)
        }
    }
}
