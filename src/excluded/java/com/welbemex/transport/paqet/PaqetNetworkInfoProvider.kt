/*
 * Finds the local interface name, the device IPv4 address and the default gateway's MAC address
 * that are needed to reach a Paqet server over IPv4. The first IPv4 address of the server is
 * resolved, and then the active network's LinkProperties are read. Any value that is missing or
 * malformed is filled in by parsing root `ip route get` output. The gateway MAC is then looked up
 * in /proc/net/arp, then with `ip neigh`, and finally with `ip neigh` again after a ping.
 * Everything runs on the IO dispatcher inside runCatching, so every error() call or thrown
 * exception becomes a failed Result.
 */
package com.welbemex.transport.paqet

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaqetNetworkInfoProvider(
    context: Context,
    private val rootAccessManager: RootAccessManager,
) : PaqetNetworkInfoSource {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override suspend fun detect(serverAddress: String): Result<PaqetNetworkInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // Only the first IPv4 result is kept, so a host with only IPv6 addresses fails here.
            val serverIp = InetAddress.getAllByName(serverAddress)
                .filterIsInstance<Inet4Address>()
                .firstOrNull()
                ?.hostAddress
                ?: error("Paqet server address does not resolve to IPv4.")

            val network = connectivityManager.activeNetwork
                ?: error("No active Android network is available for Paqet.")
            val properties = connectivityManager.getLinkProperties(network)
                ?: error("Android could not inspect the active network for Paqet.")

            // Missing values are held as empty strings so that the single fallback check below can
            // test all three fields the same way.
            var interfaceName = properties.interfaceName.orEmpty()
            var localIp = properties.linkAddresses
                .map { it.address }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
                .orEmpty()
            var gatewayIp = properties.routes
                .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                ?.gateway
                ?.hostAddress
                .orEmpty()

            if (!interfaceName.matches(VALID_INTERFACE) || localIp.isBlank() || gatewayIp.isBlank()) {
                // A failed root command ends detection here with that command's exception.
                val route = rootAccessManager.run("ip route get $serverIp").getOrThrow()
                // Only fields that are still missing or invalid are replaced, so values taken from
                // LinkProperties are kept.
                if (!interfaceName.matches(VALID_INTERFACE)) {
                    interfaceName = ROUTE_INTERFACE.find(route)?.groupValues?.get(1).orEmpty()
                }
                if (localIp.isBlank()) localIp = ROUTE_SOURCE.find(route)?.groupValues?.get(1).orEmpty()
                if (gatewayIp.isBlank()) gatewayIp = ROUTE_GATEWAY.find(route)?.groupValues?.get(1).orEmpty()
            }

            // These values are put into later shell commands, and VALID_INTERFACE lets through
            // only letters, digits, underscore, dot and hyphen.
            if (!interfaceName.matches(VALID_INTERFACE)) {
                error("Paqet could not determine the active network interface.")
            }
            if (!isIpv4(localIp)) error("Paqet could not determine the device IPv4 address.")
            if (!isIpv4(gatewayIp)) error("Paqet requires a network with a detectable IPv4 gateway.")

            val gatewayMac =
                readArp(gatewayIp)
                    ?: readNeighbor(gatewayIp, interfaceName)
                    ?: run {
                        // Ping the gateway so the neighbor table gets an entry, then look again.
                        rootAccessManager.run("ping -c 1 -W 1 -I $interfaceName $gatewayIp", 4L)
                        readNeighbor(gatewayIp, interfaceName)
                    }
            ?: error("Paqet could not determine the gateway MAC address on this network.")

            PaqetNetworkInfo(
                interfaceName = interfaceName,
                ipv4Address = localIp,
                routerMac = gatewayMac,
            )
        }
    }

    private suspend fun readNeighbor(gatewayIp: String, interfaceName: String): String? {
        // A failed root command is treated as empty output, which gives null.
        val output = rootAccessManager.run("ip neigh show $gatewayIp dev $interfaceName").getOrDefault("")
        return NEIGHBOR_MAC.find(output)?.groupValues?.get(1)?.lowercase()
    }

    private fun readArp(gatewayIp: String): String? {
        // In /proc/net/arp the first line is a header, column 0 holds the IP address and column 3
        // holds the hardware address.
        val file = File("/proc/net/arp")
        if (!file.canRead()) return null
        return runCatching {
            file.useLines { lines ->
                lines.drop(1).firstNotNullOfOrNull { line ->
                    val parts = line.trim().split(WHITESPACE)
                    val mac = parts.getOrNull(3)
                    if (parts.firstOrNull() == gatewayIp && mac != null && mac.matches(VALID_MAC)) mac.lowercase() else null
                }
            }
        }.getOrNull()
    }

    /**
     * Any exception thrown by the lookup counts as not IPv4.
     */
    private fun isIpv4(value: String): Boolean =
        runCatching { InetAddress.getByName(value) is Inet4Address }.getOrDefault(false)

    private companion object {
        val VALID_INTERFACE = Regex("[A-Za-z0-9_.-]+")
        val VALID_MAC = Regex("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")
        val ROUTE_INTERFACE = Regex("\\bdev\\s+([A-Za-z0-9_.-]+)")
        // The source and gateway patterns accept only dotted-quad text, and isIpv4 checks the
        // result afterwards.
        val ROUTE_SOURCE = Regex("\\bsrc\\s+(\\d+(?:\\.\\d+){3})")
        val ROUTE_GATEWAY = Regex("\\bvia\\s+(\\d+(?:\\.\\d+){3})")
        val NEIGHBOR_MAC = Regex("(?i)\\blladdr\\s+((?:[0-9a-f]{2}:){5}[0-9a-f]{2})")
        val WHITESPACE = Regex("\\s+")
    }
}
