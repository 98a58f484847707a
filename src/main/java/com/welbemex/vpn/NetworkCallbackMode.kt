/*
 * Records which network callback TnlVpnService registered, if any.
 */
package com.welbemex.vpn

internal enum class NetworkCallbackMode {
    None,
    BestNonVpn,
    DefaultFiltered,
}
