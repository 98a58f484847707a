/*
 * Fingerprints the active Android network as a transport label plus a 24-hex-character SHA-256
 * prefix of transport, interface name and default-route gateway joined by '|'. With no active
 * network it returns a fixed 'offline' identity, so identifiers can be compared between calls
 * without exposing raw addresses.
 */
package com.welbemex.transport.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.MessageDigest

class AndroidNetworkIdentityProvider(context: Context) {
    private val connectivityManager = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    fun current(): NetworkIdentity {
        val network = connectivityManager.activeNetwork ?: return NetworkIdentity(
            transportName = "offline",
            safeIdentifier = hash("offline"),
        )
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // The first matching branch wins, so a network reporting both VPN and Wi-Fi is labelled
        // wifi, and null capabilities fall through to other.
        val transport = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
            else -> "other"
        }
        val link = connectivityManager.getLinkProperties(network)
        val gateway = link?.routes
            ?.firstOrNull { route -> route.isDefaultRoute }
            ?.gateway
            ?.hostAddress
        val interfaceName = link?.interfaceName
        // A missing interface or gateway becomes an empty field, so wifi on wlan0 with no default
        // route hashes the string 'wifi|wlan0|'.
        val raw = listOf(transport, interfaceName.orEmpty(), gateway.orEmpty()).joinToString("|")
        return NetworkIdentity(transport, hash(raw))
    }

    /**
     * The 32-byte digest becomes 64 hex characters, and only the first 24 (96 bits) are kept.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
            .take(24)
}
