/*
 * Lists the VPN lifecycle states; displayLabel gives each its label.
 */
package com.welbemex.domain.vpn

enum class VpnStatus {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Recovering,
    Error,
}
