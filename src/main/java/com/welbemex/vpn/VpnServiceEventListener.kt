package com.welbemex.vpn

/**
 * Callback for VPN service events.
 */
interface VpnServiceEventListener {
    /** VPN 权限被系统吊销 */
    fun onVpnServiceRevoked()

    /** VPN 服务被销毁（非主动停止） */
    fun onVpnServiceDestroyed()

    /** 底层物理网络发生变化 */
    fun onUnderlyingNetworkChanged()
}
