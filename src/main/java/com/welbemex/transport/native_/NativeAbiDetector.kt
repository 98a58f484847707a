/*
 * Picks the ABI to run a native component under, favouring arm64-v8a, then x86_64, over the
 * device's own order.
 */
package com.welbemex.transport.native_

import android.os.Build

class NativeAbiDetector(
    private val supportedAbis: List<String> = Build.SUPPORTED_ABIS.toList(),
) {
    /**
     * Null when the device and component share no ABI.
     */
    fun select(supportedByComponent: Set<String>): String? =
        PREFERRED_ABIS.firstOrNull { it in supportedAbis && it in supportedByComponent }
            ?: supportedAbis.firstOrNull { it in supportedByComponent }

    fun deviceAbis(): List<String> = supportedAbis

    private companion object {
        val PREFERRED_ABIS = listOf("arm64-v8a", "x86_64")
    }
}
