/*
 * Maps native availability onto the domain type, keeping each failure's reason and dropping the
 * chosen ABI.
 */
package com.welbemex.transport.native_

import com.welbemex.domain.transport.TransportAvailability

/**
 * Exhaustive over the sealed type, so a new availability case won't compile until it is mapped
 * here.
 */
fun NativeComponentAvailability.toTransportAvailability(): TransportAvailability =
    when (this) {
        is NativeComponentAvailability.Available -> TransportAvailability.available()
        is NativeComponentAvailability.Missing -> TransportAvailability.nativeMissing(reason)
        is NativeComponentAvailability.UnsupportedAbi -> TransportAvailability.unsupportedAbi(reason)
        is NativeComponentAvailability.UnsupportedAndroidVersion -> TransportAvailability.unsupportedAndroid(reason)
    }
