/*
 * Checks the port, target and certificate inputs, then assembles arguments that run ghostunnel in
 * client mode on the loopback interface.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.domain.transport.GhostunnelWstunnelTransportConfig

class GhostunnelConfigBuilder {
    fun build(
        config: GhostunnelWstunnelTransportConfig,
        certificates: GhostunnelCertificateFiles,
        localPort: Int,
        targetHost: String = config.ghostunnel.targetHost,
        targetPort: Int = config.ghostunnel.targetPort,
    ): GhostunnelLaunchConfig {
        // Only 18000..18999 is accepted: 18500 passes, while 17999 throws
        // IllegalArgumentException.
        require(localPort in LOCAL_PORT_RANGE) { "Ghostunnel local port must be unprivileged." }
        // The host and port default to config.ghostunnel, and explicit overrides are checked the
        // same way.
        require(targetHost.isNotBlank() && targetPort in 1..65535) { "Ghostunnel target is invalid." }

        val certificateReason = GhostunnelCertificateValidator.validate(certificates)
        // certificateReason is non-null whenever this require fails, so orEmpty only satisfies the
        // message type.
        require(certificateReason == null) { certificateReason.orEmpty() }

        val arguments = listOf(
            "client",
            "--listen",
            "127.0.0.1:$localPort",
            "--target",
            "$targetHost:$targetPort",
            "--key",
            certificates.clientKey.absolutePath,
            "--cert",
            certificates.clientCertificate.absolutePath,
            "--cacert",
            certificates.caCertificate.absolutePath,
            "--override-server-name",
            config.ghostunnel.overrideServerName,
            "--quiet=conns",
        )

        return GhostunnelLaunchConfig(
            localPort = localPort,
            ghostunnelArguments = arguments,
        )
    }

    companion object {
        val LOCAL_PORT_RANGE = 18_000..18_999
    }
}
