/*
 * Finds the local network details used to reach a server address, returned as a Result.
 */
package com.welbemex.transport.paqet

interface PaqetNetworkInfoSource {
    suspend fun detect(serverAddress: String): Result<PaqetNetworkInfo>
}
