/*
 * Contract for checking a downloaded APK file against its ClientUpdateInfo.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo

import java.io.File

interface ApkVerifier {
    suspend fun verify(apk: File, info: ClientUpdateInfo)
}
