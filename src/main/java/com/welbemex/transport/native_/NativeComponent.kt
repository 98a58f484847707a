/*
 * Describes a native library; the defaults limit it to arm64-v8a and API 26 or newer.
 */
package com.welbemex.transport.native_

import android.os.Build

data class NativeComponent(
    val id: String,
    val displayName: String,
    val libraryFileName: String,
    val supportedAbis: Set<String> = setOf("arm64-v8a"),
    val minAndroidApi: Int = Build.VERSION_CODES.O,
)
