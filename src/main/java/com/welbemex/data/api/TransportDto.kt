/*
 * Describes one transport as Gson reads or writes it. The @SerializedName keys map snake_case JSON
 * names such as server_addr and ssh_host to camelCase properties. The nested objects ssh,
 * ghostunnel, sni, gost and wstunnel hold further settings in their own types.
 */
package com.welbemex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves its value null. Only type has
 * no default, so Kotlin code that builds one directly must pass it.
 */
data class TransportDto(
    val type: String?,
    @SerializedName("server_addr")     val serverAddr: String? = null,
    @SerializedName("server_port")     val serverPort: Int? = null,
    val protocol: String? = null,
    val mtu: Int? = null,
    val url: String? = null,
    @SerializedName("server_ip")       val serverIp: String? = null,
    @SerializedName("local_udp_port")  val localUdpPort: Int? = null,
    @SerializedName("target_host")     val targetHost: String? = null,
    @SerializedName("target_port")     val targetPort: Int? = null,
    @SerializedName("http_upgrade_path_prefix") val httpUpgradePathPrefix: String? = null,
    @SerializedName("tls_sni_override")         val tlsSniOverride: String? = null,
    @SerializedName("ssh_host")                 val sshHost: String? = null,
    @SerializedName("ssh_port")                 val sshPort: Int? = null,
    @SerializedName("ssh_username")             val sshUsername: String? = null,
    @SerializedName("ssh_host_key_fingerprint") val sshHostKeyFingerprint: String? = null,
    val ssh: SshTransportDto? = null,
    val ghostunnel: GhostunnelTransportDto? = null,
    val sni: SniTransportDto? = null,
    val gost: GostTransportDto? = null,
    val wstunnel: WstunnelTransportDto? = null
)
