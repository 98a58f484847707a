package com.welbemex.vpn

/**
 * 全局 VPN 服务事件监听器单例。
 */
object VpnServiceEvents {
    /**
     * The service reads this from callback threads, and volatile makes a new listener visible to
     * them.
     */
    @Volatile
    var listener: VpnServiceEventListener? = null
}
