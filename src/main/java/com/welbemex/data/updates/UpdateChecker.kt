/*
 * Abstraction for asking which update applies to a version and channel.
 */
package com.welbemex.data.updates

interface UpdateChecker {
    suspend fun checkForUpdates(currentVersion: String, channel: String): ClientUpdateInfo
}
