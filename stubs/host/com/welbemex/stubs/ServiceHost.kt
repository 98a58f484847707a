/*
 * Fills a gap of Robolectric's host: it records startService/startForegroundService intents but
 * creates no service. This starts TnlVpnService for each intent the app sent, as Android would,
 * and destroys it once it stops itself.
 */
package com.welbemex.stubs

import android.app.Application
import com.welbemex.vpn.TnlVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServiceHost(private val application: Application) {
    var controller: ServiceController<TnlVpnService>? = null
        private set
    private var startId = 0

    /** Delivers every intent sent since the last call. Call it on the main thread. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: return
            if (intent.component?.className != TnlVpnService::class.java.name) continue
            val running = controller ?: Robolectric.buildService(TnlVpnService::class.java, intent).create().also { controller = it }
            running.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(running.get()).isStoppedBySelf) {
                running.destroy()
                controller = null
            }
        }
    }

    /** Destroys the service the way the system does when it kills it, without a stop request. */
    fun destroy() {
        controller?.destroy()
        controller = null
    }
}
