/*
 * Turns a wstunnel config into client command-line arguments, adding each optional flag only when
 * its value is non-null and putting the server URL last.
 */
package com.welbemex.transport.wstunnel

import com.welbemex.domain.transport.WstunnelTransportConfig

class WstunnelConfigBuilder {
    fun buildArguments(config: WstunnelTransportConfig): List<String> {
        // Any local port other than 51820 throws IllegalArgumentException before any argument is
        // built.
        require(config.localUdpPort == WIREGUARD_PORT) {
            "wstunnel local_udp_port must be $WIREGUARD_PORT."
        }
        return buildList {
            add("client")
            config.httpUpgradePathPrefix?.let {
                add("--http-upgrade-path-prefix")
                add(it)
            }
            add("-L")
            add(
                "udp://127.0.0.1:${config.localUdpPort}:" +
                    "${config.targetHost}:${config.targetPort}?timeout_sec=0",
            )
            config.tlsSniOverride?.let {
                add("--tls-sni-override")
                add(it)
            }
            add(config.url)
        }
    }

    companion object {
        const val WIREGUARD_PORT = 51820
    }
}
